package com.gallara.mail.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.gallara.mail.util.Callback;
import com.gallara.mail.util.HandlerCallback;

/**
 * ProgressTask displays progress dialog and shows status messages, so user does
 * not need to observe the state of operation.
 * 
 */
public abstract class ProgressTask extends BackgroundTask {

	protected final Context context;
	/**
	 * -1 means unset, and no title or message is applied to the dialog then.
	 */
	private int titleResId = -1;
	private int messageResId = -1;
	private ProgressDialog progressDialog;

	/**
	 * Create async task causing callback invoking in the specified handler and
	 * returning Message with specified code.
	 * 
	 * @param context
	 *            context used for showing progress dialog
	 * @param handler
	 *            handler, which is used for message processing
	 * @param successCode
	 *            success code of the message returned to handler
	 * @param failureCode
	 *            failure code of the message returned to handler
	 */
	public ProgressTask(Context context, Handler handler, int successCode, int failureCode) {
		// onStart and the dismissals run on the constructing thread's Looper. The outcome Message
		// still goes to the given handler.
		this(context, new HandlerCallback(handler, successCode, failureCode));
	}

	/**
	 * Create async task.
	 * 
	 * @param context
	 *            context used for showing progress dialog
	 * @param listener
	 *            callback which receives the result of computation
	 */
	private ProgressTask(Context context, Callback listener) {
		super(listener);
		this.context = context;
	}

	/**
	 * Sets resource Id of string to be displayed in a message of the dialog.
	 * 
	 * @param messageResId
	 *            resource id of string
	 * 
	 */
	public final void setMessageResId(int messageResId) {
		// Takes effect only if set before onStart runs, because the dialog reads it when it is
		// built.
		this.messageResId = messageResId;
	}

	/**
	 * progressDialog is created in onStart, which is posted before compute. It therefore exists
	 * when a delivery runs on the same handler.
	 */
	@Override
	protected final void deliverError(Exception e) {
		// Dismiss progress dialog and deliver the error to the listener
		progressDialog.dismiss();
		super.deliverError(e);
	}

	@Override
	public final void deliverResult(Object result) {
		// Dismiss progress dialog and deliver result to the listener
		progressDialog.dismiss();
		super.deliverResult(result);
	}

	@Override
	protected final void onStart() {
		// Show the progress dialog
		progressDialog = new ProgressDialog(context);

		if (titleResId != -1) {
			progressDialog.setTitle(titleResId);
		}
		if (messageResId != -1) {
			progressDialog.setMessage(context.getText(messageResId));
		}
		// Not cancelable, so it stays until deliverResult or deliverError dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
