/*
 * Starts a new SaveConfigTask on each saveConfiguration call, handing it this object and the
 * handler given to the constructor, so the task can post its result to that handler.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.util.LogTags;

public class AccountConfigSaver {
	public static final String TAG = LogTags.tagFor(AccountConfigSaver.class);
	
	private Handler handler;
	
	public AccountConfigSaver(Handler handler){
		this.handler =  handler;
	}
	
	public final void saveConfiguration(EmailAddress emailAddress, String firstName, String lastName, IncomingServer incoming, OutgoingServer outgoing){
		new SaveConfigTask(this, handler, incoming, outgoing, emailAddress, firstName, lastName).execute();
    }
	
}
