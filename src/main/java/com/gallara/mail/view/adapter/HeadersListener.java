/*
 * Callbacks that ConversationAdapter's click listeners and loaders invoke on the adapter's
 * listener when the user acts on a message or its details.
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.f.attachment.Attachment;

import javax.mail.internet.InternetAddress;

/*
 * Interface for receiving message list items events
 */
public interface HeadersListener {
    void onReply(MailMessage target);
    void onReplyAll(MailMessage target);
    void onForward(MailMessage target);
    void onMove(MailMessage target);
    void onDelete(MailMessage target);
    /**
     * Called with the recipient the user tapped in the expanded recipient list.
     */
    void onAddressClick(InternetAddress address);
    void onContactClick(InternetAddress contact);
    void onAttachmentClick(MessageLoader headers, Attachment target);
    /**
     * Called by HeadersLoader when the full message could not be loaded.
     */
    void onHeadersUnavailable(MailMessage target);
}
