package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.a.f.attachment.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of attachments.
 */
public final class AttachmentAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Fixed at construction. Only the no-list constructor makes it true, and that constructor also
     * creates its own list.
     */
    private final boolean editable;

    /** Collection of {@link Attachment} instances. */
    final List attachments;

    /**
     * Creates an AttachmentAdapter where user should be able to edit
     * contents of the list.
     *
     * @param context A {@link Context}
     */
    public AttachmentAdapter(Context context) {
        this.context = context;
        editable = true;
        attachments = new ArrayList();
    }

    /**
     * Creates a read-only AttachmentAdapter.
     *
     * @param context A {@link Context}
     * @param attachments List of {@link Attachment} objects to show
     */
    public AttachmentAdapter(Context context, List attachments) {
        this.context = context;
        editable = false;
        // Read-only mode keeps the caller's list itself, so outside changes show after
        // notifyDataSetChanged.
        this.attachments = attachments;
    }

    private Attachment getAttachment(int position) {
        return (Attachment) attachments.get(position);
    }

    /**
     * Returns the live list, so changes made through it change the adapter.
     */
    public final List getAttachments() {
        return attachments;
    }

    /**
     * Neither add method notifies observers, so the caller must call notifyDataSetChanged. In
     * read-only mode they write into the caller's list, which must support adding.
     */
    public final void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public final void addAttachments(List attachments) {
        this.attachments.addAll(attachments);
    }

    @Override
    public final int getCount() {
        return attachments.size();
    }

    @Override
    public final Object getItem(int position) {
        return getAttachment(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position is the id, so an id does not follow an attachment after a removal.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final AttachmentHolder holder;

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_attachment, parent, false);

            holder = new AttachmentHolder(this);
            holder.nameView = (TextView) convertView.findViewById(R.id.attachmentNameTextView);
            holder.deleteButton =
                (ImageButton) convertView.findViewById(R.id.attachmentDeleteButton);

            convertView.setTag(holder);
        } else {
            holder = (AttachmentHolder) convertView.getTag();
        }

        final Attachment attachment = getAttachment(position);

        // Only an editable list offers removing attachments
        if (editable) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            // A fresh listener per bind captures this row's attachment, so a recycled button
            // removes the one now shown.
            holder.deleteButton.setOnClickListener(new RemoveAttachmentListener(this, attachment));
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            // Drop any listener left on a reused view
            holder.deleteButton.setOnClickListener(null);
        }

        holder.nameView.setText(attachment.getName());

        return convertView;
    }
}
