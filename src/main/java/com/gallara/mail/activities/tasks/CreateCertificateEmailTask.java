/*
 * Background task with a progress display that builds a certificate email from the given context.
 * The option chosen at construction decides whether anything is built.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.a.message.CertificateEmail;
import com.cynovia.process.PgpException;

import java.io.UnsupportedEncodingException;

final class CreateCertificateEmailTask extends ProgressTask{
	final MailController owner;
	private final int mode;
	private final Context context2;
     
		
	   CreateCertificateEmailTask(MailController mailcontroller, Context context1, Handler handler, int option, Context context2){
		   super(context1, handler, 11, 12);
		   owner = mailcontroller;
		   mode = option;
		   this.context2 = context2;
	   }
	   
	  @Override
	  protected final Object compute() throws PgpException, UnsupportedEncodingException{
		  CertificateEmail pgpcemail;
		  // Only option 1 creates the email; any other value makes the task return null.
		  switch (mode){
		    case 1:
		    	pgpcemail = CertificateEmail.create(context2);
		    	break;
		    default:
		    	pgpcemail = null;
		    	break;
		  }
		  
		  return pgpcemail;
	  }

}
