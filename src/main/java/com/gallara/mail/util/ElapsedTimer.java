package com.gallara.mail.util;

/**
 * Elapsed timer.
 * 
 */
public final class ElapsedTimer {

	/**
	 * Start moment of the elapsed timer.
	 */
	private long startTime;

	private ElapsedTimer(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Starts new instance of elapsed timer.
	 * 
	 * @return started timer instance
	 */
	public static ElapsedTimer start() {
		return new ElapsedTimer(System.currentTimeMillis());
	}

	/**
	 * Returns elapsed time of the object.
	 * 
	 * @return elapsed time since the object has been created
	 */
	public final String elapsed() {
		// Milliseconds since start().
		long elapsedTime = System.currentTimeMillis() - startTime;
		// For example, 450 gives "450 ms", 2500 gives "2.5 sec" and 90000 gives "1.5 min".
		if (elapsedTime < 1000) {
			return elapsedTime + " ms";
		} else if (elapsedTime < 60000) {
			return elapsedTime / 1000.0 + " sec";
		} else {
			return elapsedTime / 60000.0 + " min";
		}
	}
}
