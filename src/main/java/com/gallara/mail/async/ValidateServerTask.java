/*
 * Checks a server configuration off the UI thread. onPreExecute shows a progress dialog that
 * cannot be cancelled, doInBackground runs validate, and onPostExecute dismisses the dialog and
 * then either calls onSuccess or shows an error dialog. Failures are not thrown across threads:
 * validate returns the caught exception as the task result, and null means success.
 */
package com.gallara.mail.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.gallara.mail.R;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.ServerConfig;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import javax.mail.AuthenticationFailedException;
import javax.mail.Service;

/**
 * Asynchronous task which is used to validate whether user settings of the
 * connection to server are correct. Can be overridden to react on
 * authentication success.
 * 
 */
public abstract class ValidateServerTask extends AsyncTask {

	private static final String TAG = LogTags.tagFor(ValidateServerTask.class);

	private final ServerConfig server;
	private final Context context;
	private ProgressDialog progressDialog;

	public ValidateServerTask(ServerConfig server, Context context) {
		this.server = server;
		this.context = context;
	}

	/**
	 * Method that is invoked after success of server validation. Must be
	 * implemented.
	 * 
	 */
	protected abstract void onSuccess();

	/**
	 * Invoked when the user confirms the error dialog. Does nothing.
	 * 
	 */
	protected static void retry() {
	}

	/**
	 * Calls testConnection first. For an incoming or outgoing server it then obtains the store or
	 * transport, which is used only so the finally block can close it. For any other ServerConfig
	 * type the service stays null and closeService skips it. Any exception, including one from
	 * testConnection, is returned rather than thrown.
	 */
	private Exception validate() {
		Service service = null;
		try {
			server.testConnection();
			if (server instanceof IncomingServer) {
				IncomingServer imapServer = (IncomingServer) server;
				service = imapServer.getStore();
			} else if (server instanceof OutgoingServer) {
				OutgoingServer smtpServer = (OutgoingServer) server;
				service = smtpServer.getTransport();
			}
			return null;
		} catch (Exception e) {
			Logger.logError("Error validating server");
			return e;
		} finally {
			MailUtils.closeService(service);
		}
	}

	@Override
	protected final void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.account_server_check));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(Object... params) {
		return validate();
	}

	@Override
	protected void onPostExecute(Object result) {
		Exception exception = (Exception) result;
		// Dismissed before branching on either outcome, so the dialog never outlives the task.
		// This relies on onPreExecute having created it.
		progressDialog.dismiss();
		if (exception == null) {
			onSuccess();
		} else {
			exception.printStackTrace();
			// Only AuthenticationFailedException maps to the invalid-credentials text; every other
			// exception is reported as the server being unreachable.
			int errorMessage = exception instanceof AuthenticationFailedException ? R.string.account_server_invalid_credentials : R.string.account_server_unreachable;
			Dialogs.createDialog(context, R.string.app_name, errorMessage, ButtonMode.OK_MODE, new ServerErrorListener(this)).show();
		}
	}
}
