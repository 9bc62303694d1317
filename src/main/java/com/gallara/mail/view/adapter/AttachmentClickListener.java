/*
 * Forwards a click on one message's attachment row to the adapter's HeadersListener, passing the
 * message and the attachment at the clicked position of its body.
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.view.ItemClickCallback;

final class AttachmentClickListener implements ItemClickCallback {

    final ConversationAdapter adapter;
    private MessageLoader message;

    AttachmentClickListener(ConversationAdapter adapter, MessageLoader message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onItemClick(int position) {

        // The listener is read when the click happens, so clicks made before setActionListener is
        // called are ignored.
        if (adapter.listener != null) {
            adapter.listener.onAttachmentClick(message, (Attachment)
                message.getBody().getAttachments().get(position));
        }
    }
}
