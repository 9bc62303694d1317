/*
 * Shows a list of File objects, one row each, with a type icon, name, formatted size, relative
 * modification date and a selection check box. Rows are inflated once and then reused, with their
 * child views cached in an AttachmentFileHolder stored as the row's tag. getView refills every
 * field on each call, so a reused row never keeps data from its previous file. The check box
 * mirrors the row's own checked state when the row view is Checkable.
 */
package com.gallara.mail.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.files.FileUtils;
import com.gallara.mail.util.DateFormatter;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Adapter for a list of files that can be attached.
 */
public final class AttachmentFileAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list is kept as given and indexed directly, so changes to it appear after
     * notifyDataSetChanged.
     */
    private final List files;

    /**
     * Creates a new AttachmentFileAdapter.
     *
     * @param files List of files to be shown in the Views
     * @param context A {@link Context}
     */
    public AttachmentFileAdapter(List files, Context context) {
        this.files = files;
        this.context = context;
    }

    private File getFile(int position) {
        return (File) files.get(position);
    }

    @Override
    public final int getCount() {
        return files.size();
    }

    @Override
    public final Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position itself is the id, so the third row has id 2.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final AttachmentFileHolder holder;
        final File file = getFile(position);

        if (convertView == null) {
            final LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.item_add_fileattachment, parent, false);

            holder = new AttachmentFileHolder(this);
            holder.icon = (ImageView) convertView.findViewById(R.id.attachmentFileImageView);
            holder.nameView = (TextView) convertView.findViewById(R.id.attachmentFilenameTextView);
            holder.sizeView = (TextView) convertView.findViewById(R.id.attachmentFileSizeTextView);
            holder.dateView = (TextView) convertView.findViewById(R.id.attachementFileDateTextView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.attachmentCheckBox);

            convertView.setTag(holder);
        } else {
            holder = (AttachmentFileHolder) convertView.getTag();
        }

        holder.icon.setImageResource(FileUtils.getFileIcon(file));
        holder.nameView.setText(file.getName());
        holder.sizeView.setText(FileUtils.formatFileSize(file, context));
        // lastModified gives milliseconds since the epoch, or 0 for a missing file, which becomes
        // a date at the epoch.
        holder.dateView.setText(
            DateFormatter.formatRelative(new Date(file.lastModified()), context)
        );

        // Copies the checked state the list keeps on the row view into the check box, so a
        // recycled row shows the selection of its current file.
        if (convertView instanceof Checkable) {
            holder.checkBox.setChecked(((Checkable) convertView).isChecked());
        }

        return convertView;
    }
}
