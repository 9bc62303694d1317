package com.gallara.mail.async;

/**
 * Runnable object, used to wrap BackgroundTask error delivering to its
 * callback.
 * 
 */
final class ErrorRunnable implements Runnable {

	final ExecuteRunnable runner;
	private final Exception error;

	ErrorRunnable(final ExecuteRunnable asyncTaskRunnable, Exception error) {
		this.runner = asyncTaskRunnable;
		this.error = error;
	}

	@Override
	public final void run() {
		// Runs on the task's handler thread, so error handling may touch the UI.
		runner.task.deliverError(error);
	}
}
