package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.util.LogTags;

public class MailTaskRunner {
	public static final String TAG = LogTags.tagFor(MailTaskRunner.class);
	
	private Handler handler;
	
	public MailTaskRunner(Handler handler){
		this.handler =  handler;
	}
	
	public final void send(EmailAddress emailAddress, String userName, String password, IncomingServer incoming, OutgoingServer outgoing){
		new SaveConfigTask(this, handler, incoming, outgoing, emailAddress, userName, password).execute();
    }
	
}
