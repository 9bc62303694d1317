/*
 * Adapts Callback to an Android Handler. Each outcome becomes a Message whose what is successWhat
 * or failureWhat and whose obj is the result or the exception, so the handler's own thread
 * processes it.
 */
package com.gallara.mail.util;

import android.os.Handler;
import android.os.Message;

/**
 * Callback which sends the Message with Handler when operation is finished.
 * 
 */
public final class HandlerCallback implements Callback {

	private final Handler handler;
	private final int successWhat;
	private final int failureWhat;

	public HandlerCallback(Handler handler, int successWhat, int failureWhat) {
		this.handler = handler;
		this.successWhat = successWhat;
		this.failureWhat = failureWhat;
	}

	@Override
	public final void onError(Exception e) {
		// The exception travels as the message's obj, so the receiver must cast msg.obj back to
		// Exception.
		Message errorMessage = handler.obtainMessage(failureWhat, e);
		handler.sendMessage(errorMessage);
	}

	@Override
	public final void onResult(Object result) {
		final Message resultMessage = handler.obtainMessage(successWhat, result);
		handler.sendMessage(resultMessage);
	}

}
