/*
 * Deletes every message of a conversation thread through the message store on a background thread
 * while a progress display is shown, and returns no result.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.cynovia.process.PgpException;

import java.io.IOException;

import javax.mail.MessagingException;

final class DeleteThreadTask extends ProgressTask{
	
	final MessageActions owner;
	private final MessageThread thread;
	
	DeleteThreadTask(MessageActions messageactions,Context context, Handler handler, MessageThread messagethread){
		super(context, handler, 3, 4);
		owner = messageactions;
		thread = messagethread;
	}
	
	@Override
	protected final Object compute() throws PgpException, IOException, MessagingException{
		((MessageStore)ServiceRegistry.getService("message")).deleteMessages(thread.getMessages());
        return null;
    }
}
