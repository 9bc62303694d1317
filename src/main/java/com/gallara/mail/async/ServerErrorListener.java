package com.gallara.mail.async;

import com.gallara.mail.view.dialog.ClickCallback;

/**
 * Listener that is called when user click on DialogInterface and invokes retry
 * method on error.
 * 
 */
final class ServerErrorListener extends ClickCallback {
	final ValidateServerTask owner;
	
	ServerErrorListener(ValidateServerTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onConfirm() {
		// retry is static and empty, so confirming triggers no further action here.
		ValidateServerTask.retry();
	}
}
