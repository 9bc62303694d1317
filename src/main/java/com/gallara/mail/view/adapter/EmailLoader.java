/*
 * Loads and shows the summary of one email thread in a list row. The constructor takes the
 * adapter, the row's holder and the thread. doInBackground asks the message service for the
 * summary of the thread's first message, and onPostExecute fills the holder's views on the UI
 * thread. A failed or empty load returns null and leaves the fields as getView cleared them. The
 * sender label uses the adapter's context and the owner account.
 */
package com.gallara.mail.view.adapter;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;

import com.gallara.mail.R;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageHeaders;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.util.DateFormatter;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;

import javax.mail.internet.InternetAddress;

final class EmailLoader extends AsyncTask {

    final EmailListAdapter adapter;
    private EmailItemHolder holder;
    private final MessageThread email;

    public EmailLoader(EmailListAdapter host, EmailItemHolder holder, MessageThread email) {
        adapter = host;
        this.holder = holder;
        this.email = email;
        // This reads email.getFirstMessage() right away, so the thread must be non-null and have a
        // first message.
        Logger.logVerbose("EmailLoader top message date: " + email.getFirstMessage().getDate());
    }

    private MessageHeaders loadHeaders() {
        try {
            MessageStore msgStore = (MessageStore) ServiceRegistry.getService("message");
            return msgStore.loadSummary(email.getFirstMessage());
        } catch (Exception ex) {
            // As in the other loaders, a failure is returned as null and leaves the row empty.
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Runs off the UI thread, so it only loads data and does not touch any view.
        return loadHeaders();
    }

    @Override
    protected final void onPostExecute(Object result) {
        MessageHeaders headers = (MessageHeaders) result;
        // Both typefaces are set in either branch because the holder may come from a row whose
        // message had a different seen state.
        if (headers != null) {
            // unread messages are shown in bold
            if (email.getFirstMessage().getFlags().isSeen()) {
                holder.subjectView.setTypeface(null, Typeface.NORMAL);
                holder.fromView.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.subjectView.setTypeface(null, Typeface.BOLD);
                holder.fromView.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            //-- Set from
            holder.fromView.setText(fetchSender(headers.getFrom()));
            //-- Set send date
            holder.dateView.setText(DateFormatter.formatRelative(headers.getDate(), adapter.context));
            //-- Set number of replies
            int replies = email.size();
            // The count shows only for threads with more than one message; for example, size 3
            // shows "(3)" and size 1 hides the view.
            if (replies > 1) {
                holder.countView.setText("(" + replies + ")");
                holder.countView.setVisibility(View.VISIBLE);
            } else {
                holder.countView.setVisibility(View.GONE);
            }
            //-- Set body
            if (!MailUtils.isEmpty(headers.getBody())) {
                // A non-empty body is shown, and an empty one collapses the view so the row takes
                // up no space for it.
                holder.bodyView.setText(headers.getBody());
                holder.bodyView.setVisibility(View.VISIBLE);
            } else {
                holder.bodyView.setText(null);
                holder.bodyView.setVisibility(View.GONE);
            }
            //-- Set Subject
            if (MailUtils.isEmpty(headers.getSubject())) {
                // An empty subject falls back to a placeholder string, so the subject line is
                // never blank.
                holder.subjectView.setText(R.string.email_no_subject);
            } else {
                holder.subjectView.setText(headers.getSubject());
            }
        }
    }

    /**
     * Picks the sender label: a null address gives the "unknown" string, an address equal to the
     * owner's email gives "me", and any other gives the personal name, or the bare address when no
     * name is set.
     */
    private CharSequence fetchSender(InternetAddress from) {
        if (from == null) {
            // The check for the owner's address uses exact String.equals, so addresses that differ
            // only in letter case do not match.
            return adapter.context.getText(R.string.unknown);
        } else if (from.getAddress().equals(adapter.account.getEmail().toString())) {
            return adapter.context.getText(R.string.me).toString();
        } else {
            return MailUtils.isEmpty(from.getPersonal()) ? from.getAddress() : from.getPersonal();
        }
    }

}
