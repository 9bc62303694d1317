package com.gallara.mail.async;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory for daemon threads used in BackgroundTask.
 * 
 */
final class DaemonThreadFactory implements ThreadFactory {

	// Counter for threads creation.
	private static int threadsCount = 0;

	@Override
	public final Thread newThread(Runnable runnable) {
		// Names start at "AsyncExecutor #1".
		threadsCount++;

		Thread thread = new Thread(runnable);
		// Daemon pool threads do not keep the JVM alive.
		thread.setDaemon(true);
		// Setting thread name:
		thread.setName("AsyncExecutor #" + threadsCount);

		return thread;
	}
}
