/*
 * Loads the summary of one conversation message in the background and fills its collapsed header
 * row with the subject, sender and relative date. compute asks the message service for the summary
 * and returns null on failure. deliverResult also gives the sender and recipients to the row's
 * HeadersClickListener, which its overflow menu reads. A null result leaves the row and the
 * listener unchanged.
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageHeaders;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.util.DateFormatter;
import com.gallara.mail.util.Logger;

final class SummaryLoader extends BackgroundTask {

    final ConversationAdapter host;
    private final HeadersHolder holder;
    private final HeadersClickListener clickListener;
    private final MailMessage message;

    SummaryLoader(ConversationAdapter adapter, HeadersHolder holder, MailMessage target, HeadersClickListener listener) {
        host = adapter;
        this.holder = holder;
        message = target;
        clickListener = listener;
    }

    private MessageHeaders loadMessage() {
        // Exceptions are logged and become null, so deliverResult does nothing.
        MessageHeaders headers = null;
        try {
            MessageStore msgStore = (MessageStore) ServiceRegistry.getService("message");
            headers = msgStore.loadSummary(message);
        } catch (Exception ex) {
            Logger.logTrace("Error loading message");
        }
        return headers;
    }

    @Override
    protected final Object compute() {
        return loadMessage();
    }

    @Override
    public final void deliverResult(Object result) {
        MessageHeaders headers = (MessageHeaders) result;
        if (headers != null) {
            holder.subjectView.setText(headers.getSubject());
            holder.fromView.setText(EmailAddress.displayNameOf(host.context, headers.getFrom()));
            // The overflow menu reads these two fields, so they only become available once this
            // load has finished.
            clickListener.recipients = headers.getAllRecipients();
            clickListener.sender = headers.getFrom();
            holder.dateView.setText(DateFormatter.formatRelative(headers.getDate(), host.context));
        }
    }

}
