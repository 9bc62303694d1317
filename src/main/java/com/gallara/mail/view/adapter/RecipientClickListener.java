/*
 * Passes a tap on a recipient list entry to the adapter's listener as that recipient's address.
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.view.ItemClickCallback;

final class RecipientClickListener implements ItemClickCallback {

    final ConversationAdapter host;
    private MessageLoader headerInfo;

    RecipientClickListener(ConversationAdapter adapter, MessageLoader headers) {
        host = adapter;
        headerInfo = headers;
    }

    @Override
    public final void onItemClick(int position) {
        if (host.listener != null) {
            // The position indexes the same recipient array that RecipientAdapter displays.
            host.listener.onAddressClick(headerInfo.getSummary().getAllRecipients()[position]);
        }
    }

}
