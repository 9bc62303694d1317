package com.gallara.mail.async;

/**
 * Runnable object, used to wrap BackgroundTask result delivering to its
 * callback.
 * 
 */
final class ResultRunnable implements Runnable {

	final ExecuteRunnable runner;
	private final Object result;

	ResultRunnable(final ExecuteRunnable asyncTaskRunner, Object result) {
		this.runner = asyncTaskRunner;
		this.result = result;
	}

	@Override
	public final void run() {
		// Runs on the task's handler thread. The result is null if compute returned null.
		runner.task.deliverResult(result);
	}
}
