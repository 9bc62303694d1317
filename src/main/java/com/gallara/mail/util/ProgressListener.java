package com.gallara.mail.util;

/**
 * Represents the receiver of periodic updates of a running process. Progress
 * listeners may be notified of the process' current status e.g. to update a
 * progress bar.
 */
public interface ProgressListener {

	/**
	 * Notifies this listener about a new progress state.
	 * 
	 * @param current
	 *            The current progress value.
	 * @param total
	 *            The total progress value, which has to be regarded as finished.
	 */
	public void onProgress(int current, int total);
}
