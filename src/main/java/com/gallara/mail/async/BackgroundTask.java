package com.gallara.mail.async;

import android.os.Handler;

import com.gallara.mail.contacts.ContactException;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.a.message.InconsistentAddressException;
import com.gallara.mail.util.Callback;
import com.gallara.mail.util.HandlerCallback;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;

/**
 * Background tasks for different operations without UI freezing calls.
 * Allow to setup result and return.
 * 
 */
public abstract class BackgroundTask {

	// Pool of background workers.
	public static volatile ExecutorService executor = Executors.newFixedThreadPool(5, new DaemonThreadFactory());

	// Handler for UI thread invoking.
	final Handler handler;

	// Callback, which receives result of the invoked operation.
	private final Callback listener;

	/**
	 * Create async task.
	 * 
	 * @param listener
	 *            callback which receives the result of computation
	 */
	public BackgroundTask(Callback listener) {
		// new Handler() binds to the Looper of the constructing thread, so construct the task on a
		// thread that has one. That is normally the UI thread. onStart and both deliveries run
		// there.
		this.listener = listener;
		handler = new Handler();
	}
	
	/**
	 * With no listener, deliverResult and deliverError do nothing. Only onStart and the side
	 * effects of compute matter.
	 */
	public BackgroundTask() {
		listener = null;
		handler = new Handler();
	}

	/**
	 * Create async task causing callback invoking in the specified handler and
	 * returning Message with specified code.
	 * 
	 * @param handler
	 *            handler which is used for message processing
	 * @param successCode
	 *            success code of the message returned to handler
	 * @param failureCode
	 *            failure code of the message returned to handler
	 */
	public BackgroundTask(Handler handler, int successCode, int failureCode) {
		// This handler runs onStart and the delivery runnables, and it also receives the success
		// or failure Message.
		this.listener = new HandlerCallback(handler, successCode, failureCode);
		this.handler = handler;
	}

	/**
	 * Start the background computation.
	 * 
	 */
	public final void execute() {
		// Invoke method before executing:
		handler.post(new StartRunnable(this));

		// Running execution operation:
		executor.submit(new ExecuteRunnable(this));
	}

	/**
	 * Compute method body of the task.
	 * 
	 * @return result of the task
	 * @throws Exception
	 *             on error
	 */
	protected abstract Object compute() throws PgpException, ContactException, InconsistentAddressException,
			KeyException, PasswordException, IOException, MessagingException;

	/**
	 * Internal method for error delivering.
	 * 
	 * @param e
	 *            exception occurred
	 */
	protected void deliverError(Exception e) {
		// The listener is null only after the no-argument constructor, and errors are then
		// dropped.
		if (listener != null) {
			listener.onError(e);
		}
	}

	/**
	 * Internal method for result delivering.
	 * 
	 * @param result
	 *            result of the operation delivering
	 */
	public void deliverResult(Object result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}

	/**
	 * Invoked before the task execution.
	 * 
	 */
	protected void onStart() {
	}
}
