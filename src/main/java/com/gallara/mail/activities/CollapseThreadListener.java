/*
 * Confirmation callback that collapses one message's group in the viewer's expandable list when
 * the user confirms.
 */
package com.gallara.mail.activities;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.view.dialog.ClickCallback;

 final class CollapseThreadListener extends ClickCallback{
	final EmailViewerActivity activity;
	private final MailMessage message;
	
	CollapseThreadListener(EmailViewerActivity emailviewer, MailMessage message){
		activity = emailviewer;
		this.message = message;
	}
	
	@Override
	public final void onConfirm(){
		// The group position is taken as the message's index in the thread's message list, so list
		// groups must follow that same order.
		activity.contentListView.collapseGroup(activity.thread.getMessages().indexOf(message));
	}
}
