package com.gallara.mail.activities;

import android.support.v7.app.ActionBar;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageHeaders;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.util.Logger;

final class LoadEmailTask extends BackgroundTask{
	
	final EmailViewerActivity activity;
	private final MailMessage thread;
	
	private LoadEmailTask(EmailViewerActivity emailviewer, MailMessage thread){
		this.activity = emailviewer;
		this.thread = thread;
	}
	
	LoadEmailTask(EmailViewerActivity emailviewer, MailMessage thread, byte unused){
		this(emailviewer, thread);
	}
	
	private MessageHeaders loadMessage(){
		 MessageHeaders headers = null;
		 if (thread != null){
            try {
                headers = ((MessageStore) ServiceRegistry.getService("message")).loadSummary(thread);
            }catch (Exception e) {
                String tag = EmailViewerActivity.TAG;
                Logger.logTrace("Error loading message");
            }
		 }
         return headers;
   }
	
	@Override
	protected final Object compute(){
		return loadMessage();
	}

	@Override
	public final void deliverResult(Object pgpmsgthread){
		MessageHeaders pgpmsgheaders = (MessageHeaders) pgpmsgthread;
        if (pgpmsgheaders != null){
        	ActionBar actionbar = activity.getSupportActionBar();
             actionbar.setDisplayShowTitleEnabled(true);
             actionbar.setTitle(pgpmsgheaders.getSubject());
        }
	}

}
