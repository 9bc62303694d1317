/*
 * Shows an array of email addresses, one row each. A row shows the personal name when present,
 * else the bare address, else a placeholder for a null entry. The array is kept as given, and rows
 * are recycled without a holder, so each bind looks up its text view again.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gallara.mail.R;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.view.CustomTextView;

import javax.mail.internet.InternetAddress;

/**
 * An adapter for items in a recipients list.
 */
public final class RecipientAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept as given; null entries are allowed and drawn as unknown.
     */
    private final InternetAddress[] recipients;

    /**
     * Creates a new RecipientAdapter.
     *
     * @param context Interface to global information about an application environment
     * @param recipients Recipient list
     */
    public RecipientAdapter(Context context, InternetAddress[] recipients) {
        this.context = context;
        this.recipients = recipients;
    }

    @Override
    public final int getCount() {
        return recipients.length;
    }

    @Override
    public final Object getItem(int position) {
        return recipients[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_recipient, parent, false);
        }

        final CustomTextView recipientName =
            (CustomTextView) convertView.findViewById(R.id.recipientNameTextView);

        final InternetAddress address = recipients[position];

        if (address == null) {
            recipientName.setText(context.getText(R.string.unknown));
        } else if (MailUtils.isEmpty(address.getPersonal())) {
            // Reached when MailUtils counts the personal name as empty, so the row falls back to
            // the raw address.
            recipientName.setText(address.getAddress());
        } else {
            recipientName.setText(address.getPersonal());
        }

        return convertView;
    }
}
