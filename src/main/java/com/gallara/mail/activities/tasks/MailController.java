/*
 * Starts mail tasks on top of MessageActions, using the handler and context it provides. The tasks
 * export a key by email, load one message by id, and send a message. Each method builds one task
 * and calls execute. The two ProgressTask paths can also set a progress text resource first.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.ReplyMode;

import java.util.List;

import javax.mail.internet.InternetAddress;

public final class MailController extends MessageActions {

    public MailController(Context context, Handler handler) {

        super(context, handler);
    }

    public final void exportKey(int option, Context context) {

        // The context parameter shadows the inherited field, so this task gets the caller's
        // context, passed twice, instead of the constructor's.
        ProgressTask task = new CreateCertificateEmailTask(this, context, handler, option, context);
        // Only option 1 sets a progress text resource. Any other option, for example 0, runs
        // without one.
        switch (option) {
            case 1:
                task.setMessageResId(R.string.email_export_user_key_progress);
                break;
            default:
                break;
        }
        task.execute();
    }

    public final void loadMessage(long messageId) {

        LoadMessageTask t = new LoadMessageTask(this, handler, messageId);
        t.execute();
    }

    public final void sendMessage(InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc,
                                  String subject, String message, List attachments, boolean encryptMessage,
                                  boolean signMessage, ReplyMode mode, MailMessage replyTo) {
        // The task takes the encrypt and sign flags before subject and message, an order that
        // differs from this method's parameters.
        ProgressTask task =
                new SendEmailTask(this, context, handler, to, cc, bcc,
                        encryptMessage,
                        signMessage,
                        subject, message,
                        attachments, mode, replyTo
                );
        task.setMessageResId(R.string.email_send_progress);
        task.execute();
    }
}
