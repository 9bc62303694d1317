/*
 * ProgressTask that sends a generated certificate email to one contact through the "message"
 * store. compute builds the CertificateEmail from the task's context and passes its subject, body,
 * content type and attachments to sendMessage. The contact's address is the only entry of the
 * first recipient array, and the task's result is always null.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.a.message.CertificateEmail;
import com.gallara.mail.a.message.MessageStore;
import com.cynovia.process.PgpException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public final class SendMessageTask extends ProgressTask {

    private final Contact contact;

    final HandlerContext holder;

    public SendMessageTask(HandlerContext holder, Context context, Handler handler, Contact contact) {

        super(context, handler, 5, 6);

        this.holder = holder;
        this.contact = contact;
    }

    @Override
    protected final Object compute() throws PgpException, IOException, MessagingException {

        MessageStore storage = (MessageStore)
                ServiceRegistry.getService("message");

        CertificateEmail certificateEmail = CertificateEmail.create(context);

        // Only the first address array holds a recipient. The two arrays after it are null, and
        // the trailing null and false arguments are passed as they stand.
        storage.sendMessage(
                new InternetAddress[] { contact.getInternetAddress() }, null, null,
                certificateEmail.subject, certificateEmail.body,
                certificateEmail.contentType, certificateEmail.attachments,
                null, null, false, false);

        return null;
    }
}
