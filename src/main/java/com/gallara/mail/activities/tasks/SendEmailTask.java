/*
 * Sends an email on a background thread with a progress display. It first tests the outgoing
 * connection, then checks that every recipient has the keys the chosen options need, sends through
 * the message store, and releases each attachment afterwards. If a recipient lacks a key, it
 * throws InconsistentAddressException listing those recipients, and nothing is sent.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.a.message.AddressPartition;
import com.gallara.mail.a.message.InconsistentAddressException;
import com.gallara.mail.a.message.KeyUsage;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.ReplyMode;
import com.gallara.mail.a.f.attachment.Attachment;
import com.cynovia.process.PgpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

final class SendEmailTask extends ProgressTask {
	final MailController owner;
	/**
	 * None of the three recipient arrays may be null; an empty array means no recipients of that
	 * kind, as each is passed to Arrays.asList.
	 */
	private final InternetAddress to[];
	private final InternetAddress cc[];
	private final InternetAddress bcc[];
	private final boolean encrypt;
	private final boolean sign; 
	private final String subject;
	private final String body;
    private final List attachments;
    private final ReplyMode replyMode;
    private final MailMessage replyTo;
  
	SendEmailTask(MailController mailcontroller, Context context, 
			Handler handler, InternetAddress to[], 
			InternetAddress cc[], InternetAddress bcc[], 
			boolean encrypt, boolean sign, String subject, String body, 
			List attachments, ReplyMode replyMode, MailMessage replyTo)
  {
		super(context, handler, 7, 8);
		owner = mailcontroller;
		this.to  = to;
		this.cc  = cc;
		this.bcc = bcc;
		this.encrypt = encrypt;
		this.sign    = sign;
		this.subject = subject;
		this.body    = body;
		this.attachments = attachments;
		this.replyMode = replyMode;
		this.replyTo = replyTo;
	}

	
	 private Void sendMessage() throws PgpException, InconsistentAddressException, IOException, MessagingException
    {
        AccountStore accounts = (AccountStore) ServiceRegistry.getService("account");
        MessageStore messageStore = (MessageStore) ServiceRegistry.getService("message");
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        // The outgoing server is tested before any key checks, so a connection failure is reported
        // even if keys are also missing.
        accounts.getAccount().outgoing.testConnection();
        List allAddresses = new ArrayList();
        allAddresses.addAll(Arrays.asList(to));
        allAddresses.addAll(Arrays.asList(cc));
        allAddresses.addAll(Arrays.asList(bcc));
        // Splits the recipients by the keys the contacts hold, giving one set that can be
        // enciphered to and one for signing.
        AddressPartition addressPartition = AddressPartition.partition(allAddresses, contacts);
        // E.g. to={a,b} with only a holding a cipher key leaves missing=[b] and throws with
        // KeyUsage.CIPHER.
        if(encrypt && !addressPartition.cipherAddresses.containsAll(allAddresses))
        {
            List missing = new ArrayList();
            missing.addAll(allAddresses);
            missing.removeAll(addressPartition.cipherAddresses);
            throw new InconsistentAddressException(KeyUsage.CIPHER, missing);
        }
        // Checked after encryption, so when both checks would fail only the cipher problem is
        // reported.
        if(sign && !addressPartition.signingAddresses.containsAll(allAddresses))
        {
            List missing = new ArrayList();
            missing.addAll(allAddresses);
            missing.removeAll(addressPartition.signingAddresses);
            throw new InconsistentAddressException(KeyUsage.SIGNATURE, missing);
        }
        
        // The body is always sent as UTF-8 plain text.
        messageStore.sendMessage(to, cc, bcc, subject, body, "text/plain; charset=utf-8", attachments, replyMode, replyTo, encrypt, sign);
        Attachment attachement;
        // The update clause releases each attachment after it is fetched; this runs only after a
        // successful send, since a throw from sendMessage skips it.
        for(Iterator iterator = attachments.iterator(); iterator.hasNext(); attachement.release())
            attachement = (Attachment)iterator.next();

        return null;
    }
	  
	@Override
	protected final Object  compute() throws PgpException, InconsistentAddressException, IOException, MessagingException{
		return sendMessage();
	}
   
}
