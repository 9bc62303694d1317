/*
 * Lists contacts sorted by display name, ignoring case, through the ContactComparator set at
 * construction. In selection mode each row shows a check box that follows the row view's checked
 * state. Contacts with a private key are drawn disabled, and isEnabled reports them as not
 * enabled, so they can't be picked. Outside selection mode every row is enabled and all checks are
 * cleared.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;

/**
 * Adapter for the app's contacts, sorted by display name.
 */
public final class ContactAdapter extends SortableFilterableAdapter {

    private boolean selectionMode;
    private Context context;

    /**
     * Creates a new ContactAdapter.
     *
     * @param context A {@link Context} instance
     */
    public ContactAdapter(Context context) {
        this.context = context;
        setComparator(new ContactComparator());
    }

    /**
     * Sets an option which will let the user select contact names.
     *
     * @param selectionMode {@code true} if user should be able
     * to select names, otherwise {@code false}
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Redraws every row, so the check boxes appear or vanish at once.
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ContactHolder holder;

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_contact, parent, false);

            holder = new ContactHolder(this);
            holder.nameView = (TextView) convertView.findViewById(R.id.contactNameTextView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.contactCheckBox);

            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        final Contact contact = (Contact) getItemAt(position);

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The row view must implement Checkable; its checked state is the source of truth, and
            // the box only mirrors it.
            holder.checkBox.setChecked(((Checkable) convertView).isChecked());
            holder.checkBox.setEnabled(!contact.hasPrivateKey());
            holder.nameView.setEnabled(!contact.hasPrivateKey());
        } else {
            // Leaving selection mode clears both the row's checked state and the box, so no
            // selection carries over on a recycled row into a later selection mode.
            holder.checkBox.setVisibility(View.GONE);

            ((Checkable) convertView).setChecked(false);
            holder.checkBox.setChecked(false);
            holder.checkBox.setEnabled(true);
            holder.nameView.setEnabled(true);
        }

        holder.nameView.setText(contact.getDisplayName());

        return convertView;
    }

    @Override
    public final boolean isEnabled(int position) {
        final Contact contact = (Contact) getItemAt(position);
        // With selection mode off, any contact is enabled; with it on, a contact with a private
        // key gives false.
        return !selectionMode || !contact.hasPrivateKey();
    }
}
