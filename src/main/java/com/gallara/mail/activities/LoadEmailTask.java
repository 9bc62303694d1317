/*
 * Loads a message's summary headers on a background thread and, on delivery, shows the subject as
 * the viewer's action bar title. compute runs the lookup through the "message" service, and
 * deliverResult receives its result.
 */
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
	private final MailMessage message;
	
	private LoadEmailTask(EmailViewerActivity emailviewer, MailMessage message){
		this.activity = emailviewer;
		this.message = message;
	}
	
	/**
	 * The byte argument is ignored; this constructor only forwards to the private one.
	 */
	LoadEmailTask(EmailViewerActivity emailviewer, MailMessage message, byte unused){
		this(emailviewer, message);
	}
	
	private MessageHeaders loadMessage(){
		 MessageHeaders headers = null;
		 if (message != null){
            try {
                // Any failure in the lookup is logged and swallowed, so the result is simply null.
                headers = ((MessageStore) ServiceRegistry.getService("message")).loadSummary(message);
            }catch (Exception e) {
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
	public final void deliverResult(Object result){
		MessageHeaders headers = (MessageHeaders) result;
        // A null result, from a missing message or a failed load, leaves the action bar title as
        // it was.
        if (headers != null){
        	ActionBar actionbar = activity.getSupportActionBar();
             actionbar.setDisplayShowTitleEnabled(true);
             actionbar.setTitle(headers.getSubject());
        }
	}

}
