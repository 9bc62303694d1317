/*
 * Confirmation callback that passes the chosen message to the viewer's presenter for deletion once
 * the user confirms the dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.view.dialog.ClickCallback;

final class DeleteMessageConfirmListener extends ClickCallback{
	
	final EmailViewerActivity activity;
	private final MailMessage message;
	
	DeleteMessageConfirmListener(EmailViewerActivity emailviewer, MailMessage message){
		this.activity = emailviewer;
		this.message = message;
	}
	
	@Override
	public final void onConfirm(){
		activity.threadPresenter.deleteMessage(message);
	}
}
