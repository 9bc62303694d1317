/*
 * Checks an attachment against a separate signature attachment: both are read fully into memory on
 * a background thread and passed to the "security" key service. The task's result is the string
 * that verifyDetached returns.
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

final class VerifyContentsTask extends ProgressTask {
	
	final MessageActions owner;
	private final Attachment attachment;
	private final Attachment signature;
	
	VerifyContentsTask(MessageActions messageactions, Context context, Handler handler, Attachment attachment1, Attachment attachment2){
		super(context, handler, 29, 30);
		owner = messageactions;
		attachment = attachment1;
		signature  = attachment2;
	}
	
	private String verifyContents() throws KeyException, IOException{
		KeyService keyService = (KeyService) ServiceRegistry.getService("security");
		InputStream attachment2 = null;
		try{
			attachment2 = attachment.getInputStream();
			byte content[] = IoUtils.readBytes(attachment2);
			// The content stream is closed before the variable is reused, so the finally block
			// then closes the signature stream; if reading the content fails, it closes the
			// content stream instead.
			IoUtils.closeQuietly(attachment2);
			attachment2 = signature.getInputStream();
			byte signatureBytes[] = IoUtils.readBytes(attachment2);
			// The content comes first and the signature second; whatever string the key service
			// gives back becomes the task result.
			return keyService.verifyDetached(content, signatureBytes);
		}finally{
			IoUtils.closeQuietly(attachment2);
		}
	}
	
	 @Override
	 protected final Object compute() throws KeyException, IOException{
		 return verifyContents();
	 }
}
