/*
 * Handles taps on one conversation message's header buttons and on its overflow popup menu, and
 * passes each action to the adapter's HeadersListener. The sender and recipients fields start
 * empty; SummaryLoader fills them when the message summary arrives. The overflow menu reads
 * recipients and sender to decide which items to show. Every action is ignored while host.listener
 * is null.
 */
package com.gallara.mail.view.adapter;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.gallara.mail.R;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.contacts.EmailAddress;
import com.gallara.mail.a.message.MailMessage;

import javax.mail.internet.InternetAddress;

final class HeadersClickListener implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    final ConversationAdapter host;
    /**
     * Set from outside by SummaryLoader.deliverResult, and read when the overflow menu is built.
     */
    InternetAddress sender;
    InternetAddress[] recipients;
    private final MailMessage message;

    HeadersClickListener(ConversationAdapter adapter, MailMessage target) {
        host = adapter;
        message = target;
    }

    @Override
    public final void onClick(View view) {
        if (host.listener != null) {
            // The contact repository is only needed for the overflow case, to compare recipients
            // with the owner.
            ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
            switch (view.getId()) {
                case R.id.headersReplyImageView:
                    host.listener.onReply(message);
                    break;
                case R.id.headersDeleteImageView:
                    host.listener.onDelete(message);
                    break;
                case R.id.headersOverflowImageView:
                    // The popup is anchored to the tapped button, and this object receives its
                    // item clicks.
                    PopupMenu popup = new PopupMenu(host.context, view);
                    popup.setOnMenuItemClickListener(HeadersClickListener.this);
                    popup.getMenuInflater().inflate(R.menu.menu_emails_options, popup.getMenu());
                    // hide reply all option if no other recipients are added
                    if (recipients.length == 1 && recipients[0].equals(contacts.getOwner().getInternetAddress())) {
                        // Reply-all is hidden when the only recipient is the owner; with two
                        // recipients, or one who is not the owner, it stays visible.
                        popup.getMenu().findItem(R.id.headersReplyAllItem).setVisible(false);
                    }
                    // hide contact option if no sender is present
                    if (sender == null) {
                        // Without a sender the contact item is hidden; otherwise its title names
                        // the sender.
                        popup.getMenu().findItem(R.id.headersContactItem).setVisible(false);
                    } else {
                        popup.getMenu().findItem(R.id.headersContactItem).setTitle(host.context.getString(R.string.email_view_sender, EmailAddress.displayNameOf(host.context, sender)));
                    }
                    popup.show();
                    break;
            }
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Returns true for the four handled items; any other item, or a missing listener, returns
        // false.
        if (host.listener != null) {
            switch (item.getItemId()) {
                case R.id.headersReplyAllItem:
                    host.listener.onReplyAll(message);
                    return true;
                case R.id.headersForwardItem:
                    host.listener.onForward(message);
                    return true;
                case R.id.headersContactItem:
                    host.listener.onContactClick(sender);
                    return true;
                case R.id.headersMoveItem:
                    host.listener.onMove(message);
                    return true;
            }
        }
        return false;
    }
}
