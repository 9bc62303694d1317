package com.gallara.mail.view.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row views, found once at inflation and kept in the row's tag for reuse.
 */
final class AttachmentFileHolder {

    final AttachmentFileAdapter adapter;
    /** File icon. */
    ImageView icon;
    /** Name. */
    TextView nameView;
    /** TextView containing a formatted file size. */
    TextView sizeView;
    /** TextView containing a formatted file date. */
    TextView dateView;
    /** Selection check box. */
    CheckBox checkBox;

    AttachmentFileHolder(AttachmentFileAdapter adapter) {
        this.adapter = adapter;
    }
}
