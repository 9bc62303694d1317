/*
 * Checks a signed attachment in the background. compute reads the whole attachment stream, hands
 * the bytes to the key service registered as "security", and returns the string from verifySigned
 * as the task's result. Errors from reading or verifying propagate as KeyException or IOException,
 * and the stream is closed in either case.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.files.IoUtils;

import java.io.IOException;
import java.io.InputStream;

final class VerifySignedAttachmentTask extends ProgressTask {
	
	final MessageActions owner;
	private final Attachment attachment;
	
	VerifySignedAttachmentTask(MessageActions messageactions, Context context, Handler handler, Attachment attachment1){
		super(context, handler, 29, 30);
		owner = messageactions;
		attachment = attachment1;
	}
	
	private  String verifySignedAttachment() throws KeyException, IOException{
	  KeyService keyService = (KeyService) ServiceRegistry.getService("security");
	  InputStream attachment1 = null;
	  try{
	    attachment1 = attachment.getInputStream();
	    // The attachment is held in memory as one byte array before verification, so its size is
	    // bounded by available heap.
	    return keyService.verifySigned(IoUtils.readBytes(attachment1));
	  }finally{
	     IoUtils.closeQuietly(attachment1);
	  }
    }
	 
    @Override
    protected final Object  compute() throws KeyException, IOException{
    	return verifySignedAttachment();
    }

}
