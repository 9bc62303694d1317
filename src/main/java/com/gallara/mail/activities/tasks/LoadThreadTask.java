/*
 * Background task that looks up a conversation thread by id and folder in the message store and
 * returns it, logging its size. A missing or empty thread makes the task fail.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.util.Logger;

final class LoadThreadTask extends BackgroundTask {
	final MessageActions owner;
	private final long threadId;
	private final String folder;
	
	LoadThreadTask(MessageActions messageactions, Handler handler, long tind, String folderVal){
		super(handler, 1, 2);
		owner = messageactions;
		threadId = tind;
		this.folder = folderVal;
	}
	
	@Override
	protected final Object  compute(){
	   Logger.logVerbose("Loading thread");
	   MessageThread result = ((MessageStore)ServiceRegistry.getService("message")).findThread(threadId, folder);
	   // Null and empty results are treated alike: both throw, with the id in the message, e.g.
	   // "No thread found with ID 42".
	   if(result == null || result.isEmpty())
          throw new IllegalArgumentException((new StringBuilder()).append("No thread found with ID ").append(threadId).toString());
       Logger.logVerbose((new StringBuilder()).append("loadThread thread size=").append(result.size()).toString());
       Logger.logVerbose((new StringBuilder()).append("loadThread thread messages size=").append(result.getMessages().size()).toString());
	   return result;
	}
}
