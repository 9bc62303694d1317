/*
 * Background task that finds a message by its uid in the message store and returns it wrapped in a
 * MessageLoader.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.message.MessageStore;
import com.cynovia.process.PgpException;

import java.io.IOException;

import javax.mail.MessagingException;

final class LoadMessageTask extends BackgroundTask {
	final MailController owner;
	private final long messageUid;
	
	LoadMessageTask(MailController mailcontroller, Handler handler, long uid){
		 super(handler, 9, 10);
		 this.owner = mailcontroller;
		 this.messageUid = uid;
	}

	@Override
	protected final Object compute() throws PgpException, IOException, MessagingException
    {
        // Any exception from the lookup or the load is passed on to the task framework through
        // compute's throws clause.
        return MessageLoader.load(((MessageStore) ServiceRegistry.getService("message")).findMessage(messageUid));
   }

}
