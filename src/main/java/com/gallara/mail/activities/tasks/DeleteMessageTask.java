/*
 * Deletes one message through the message store on a background thread while a progress display is
 * shown, and returns no result.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageStore;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;

/*
 * Internal task for Delete message
 * 
 */
final class DeleteMessageTask extends ProgressTask {
   final MessageActions owner;
   private final MailMessage message;
   
   DeleteMessageTask(MessageActions messageactions, Context context, 
		   Handler handler, MailMessage emailMessage){
	   super(context, handler, 31, 32);
	   owner = messageactions;
	   this.message = emailMessage;
   }
   
   @Override
   protected final Object  compute() throws PgpException, IOException, MessagingException{
	  // deleteMessages takes a list, so the single message is wrapped in a one-element list.
	  ArrayList list = new ArrayList();
      list.add(message);
      MessageStore result = (MessageStore)ServiceRegistry.getService("message");
      result.deleteMessages(list);
      return null;
   }

}
