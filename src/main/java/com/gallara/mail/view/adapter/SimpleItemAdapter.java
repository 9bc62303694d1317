/*
 * Offers two fixed entries, one to attach a file and one to attach a photo, built from FixedEntity
 * values 0 and 1. Rendering chooses the icon and label by the row's item id, not by its position,
 * so sorting or filtering through the base class keeps each icon and label with its entry.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.a.identity.FixedEntity;

import java.util.Arrays;

/**
 * Adapter offering the kinds of attachment that can be added: a file or a photo.
 */
public final class SimpleItemAdapter extends SortableFilterableAdapter {

    private final Context context;

    /**
     * Creates a new SimpleItemAdapter.
     *
     * @param context A {@link Context} instance
     */
    public SimpleItemAdapter(Context context) {
        // The base class keeps this list as its visible list and copies it into allItems.
        super(Arrays.asList(new FixedEntity(0L), new FixedEntity(1L)));

        this.context = context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final SimpleItemHolder holder;

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_simple, null);

            holder = new SimpleItemHolder(this);
            holder.icon = (ImageView) convertView.findViewById(R.id.simpleItemImageView);
            holder.label = (TextView) convertView.findViewById(R.id.simpleItemTextView);

            convertView.setTag(holder);
        } else {
            holder = (SimpleItemHolder) convertView.getTag();
        }

        // The id comes from the entity at this position, or is -1 past the end, which matches
        // neither branch.
        final long id = getItemId(position);

        if (id == 1) {
            holder.icon.setImageResource(R.drawable.ic_attachment_photo);
            holder.label.setText(R.string.email_attachment_add_photo);
        } else if (id == 0) {
            holder.icon.setImageResource(R.drawable.ic_attachment_file);
            holder.label.setText(R.string.email_attachment_add_file);
        }

        return convertView;
    }
}
