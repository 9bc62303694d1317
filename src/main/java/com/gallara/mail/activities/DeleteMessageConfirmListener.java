package com.gallara.mail.activities;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.view.dialog.ClickCallback;

final class DeleteMessageConfirmListener extends ClickCallback{
	
	final EmailViewerActivity activity;
	private final MailMessage thread;
	
	DeleteMessageConfirmListener(EmailViewerActivity emailviewer, MailMessage messageThread){
		this.activity = emailviewer;
		this.thread = messageThread;
	}
	
	@Override
	public final void onConfirm(){
		activity.threadPresenter.deleteMessage(thread);
	}
}
