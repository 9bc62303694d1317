package com.gallara.mail.view.adapter;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Row views kept in the tag. deleteButton shows only when the adapter is editable.
 */
final class AttachmentHolder {

    /** A component to show attachment name. */
    TextView nameView;
    /** A component for removing the attachment when editable equals true. */
    ImageButton deleteButton;

    final AttachmentAdapter adapter;

    AttachmentHolder(AttachmentAdapter adapter) {
        this.adapter = adapter;
    }
}
