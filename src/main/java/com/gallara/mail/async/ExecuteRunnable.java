package com.gallara.mail.async;

import com.gallara.mail.util.Logger;

/**
 * Runnable object, used to wrap BackgroundTask run() method invoker.
 * 
 */
final class ExecuteRunnable implements Runnable {

	final BackgroundTask task;

	ExecuteRunnable(final BackgroundTask asyncTask) {
		this.task = asyncTask;
	}

	@Override
	public final void run() {
		// Runs on a pool thread. Any Exception from compute, runtime ones included, becomes an
		// error posted to the handler thread.
		try {
			Object result = task.compute();

			// Deliver successful result:
			task.handler.post(new ResultRunnable(this, result));
		} catch (Exception e) {
			Logger.logTrace("Execution failure (" + e.getMessage() + ")");
			// Deliver an error:
			task.handler.post(new ErrorRunnable(this, e));
		}
	}
}
