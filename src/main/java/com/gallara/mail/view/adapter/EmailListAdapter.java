/*
 * Backs a paging ListView of email threads; each row shows the sender, date, subject, first body
 * text, a reply count and an optional selection checkbox. getView inflates or reuses a row and
 * stores an EmailItemHolder in the view's tag. It sets the checkbox to match the selection mode,
 * clears the text fields and starts an EmailLoader that fills them later. The account owner is
 * read once in the constructor; loaders use it to show "me" as the sender of the user's own mail.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.util.LogTags;

import java.util.Iterator;

/**
 * The adapter which defines the structure of each item in a {@link ListView}
 * containing a list of email messages.
 */
public class EmailListAdapter extends PagingAdapter {

    static final String TAG = LogTags.tagFor(EmailListAdapter.class);

    /**
     * Read by every getView call, so changing it only takes effect through notifyDataSetChanged.
     */
    private boolean selectionMode = false;
    final Context context;
    final Contact account;

    public EmailListAdapter(ListView list) {
        super(list);
        context = list.getContext();
        // The contact service is cast to ContactRepository, and its owner is kept for the
        // adapter's lifetime.
        ContactRepository contacts = (ContactRepository) ServiceRegistry.getService("contact");
        account = contacts.getOwner();
    }

    // Sets the email selection mode on or off. In selection mode, items
    // contain checkboxes to allow the user to select multiple emails.
    public final void setSelectionMode(boolean value) {
        selectionMode = value;
        // Redraws the visible rows so each one shows or hides its checkbox under the new mode.
        notifyDataSetChanged();
    }

    /**
     * Removes the first thread whose id matches from both allItems and visibleItems, and does
     * nothing when no thread matches.
     */
    public final void removeMessageById(long id) {
        MessageThread messageToRemove = null;
        Iterator<MessageThread> iterator = allItems.iterator();
        while (iterator.hasNext()) {
            MessageThread thread = iterator.next();
            if (thread.getId() == id) {
                messageToRemove = thread;
                break;
            }
        }
        if (messageToRemove != null) {
            allItems.remove(messageToRemove);
            visibleItems.remove(messageToRemove);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        EmailItemHolder holder;
        View view;
        // A new row is built only when there is nothing to recycle, and its holder is kept in the
        // view's tag for later reuse.
        if (convertView == null) { // if convertView is not null it is reused
            view = LayoutInflater.from(context).inflate(R.layout.item_email, parent, false);
            holder = new EmailItemHolder(this);
            holder.fromView = (TextView) view.findViewById(R.id.emailFromTextView);
            holder.dateView = (TextView) view.findViewById(R.id.emailSendDateTextView);
            holder.subjectView = (TextView) view.findViewById(R.id.emailSubjectTextView);
            holder.bodyView = (TextView) view.findViewById(R.id.emailBodyTextView);
            holder.countView = (TextView) view.findViewById(R.id.emailCountTextView);
            holder.selectBox = (CheckBox) view.findViewById(R.id.emailSelectCheckBox);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (EmailItemHolder) view.getTag();
        }
        // The row root is cast to Checkable, so the item_email layout root must implement it; in
        // selection mode the checkbox mirrors the row's checked state.
        if (selectionMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setChecked(((Checkable) view).isChecked());
        } else {
            // Leaving selection mode unchecks both the box and the row, so a recycled row does not
            // come back already selected.
            holder.selectBox.setVisibility(View.GONE);
            holder.selectBox.setChecked(false);
            ((Checkable) view).setChecked(false);
        }
        // The texts are blanked so a recycled row does not show the previous thread while the new
        // EmailLoader works in the background.
        holder.fromView.setText(null);
        holder.dateView.setText(null);
        holder.subjectView.setText(null);
        holder.bodyView.setText(null);
        holder.countView.setText(null);
        (new EmailLoader(this, holder, (MessageThread) getItemAt(position))).execute(new Void[0]);
        return view;
    }

}
