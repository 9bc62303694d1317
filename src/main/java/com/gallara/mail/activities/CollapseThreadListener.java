package com.gallara.mail.activities;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.view.dialog.ClickCallback;

 final class CollapseThreadListener extends ClickCallback{
	final EmailViewerActivity activity;
	private final MailMessage thread;
	
	CollapseThreadListener(EmailViewerActivity emailviewer, MailMessage messageThread){
		activity = emailviewer;
		this.thread = messageThread;
	}
	
	@Override
	public final void onConfirm(){
		activity.contentListView.collapseGroup(activity.thread.getMessages().indexOf(thread));
	}
}
