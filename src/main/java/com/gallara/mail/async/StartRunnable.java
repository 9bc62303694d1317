package com.gallara.mail.async;

/**
 * Runnable object, used to invoke BackgroundTask onStart() on the UI thread.
 * 
 */
final class StartRunnable implements Runnable {

	final BackgroundTask task;

	StartRunnable(final BackgroundTask asyncTask) {
		this.task = asyncTask;
	}

	@Override
	public final void run() {
		// This is posted before compute is submitted, so it runs before any result or error posted
		// to the same handler.
		task.onStart();
	}

}
