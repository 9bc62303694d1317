/*
 * Removes one attachment from its AttachmentAdapter's list and redraws the list; AttachmentAdapter
 * attaches one to each delete button in editable mode.
 */
package com.gallara.mail.view.adapter;

import android.view.View;

import com.gallara.mail.a.f.attachment.Attachment;

final class RemoveAttachmentListener implements View.OnClickListener {

    final AttachmentAdapter adapter;
    private Attachment attachment;

    RemoveAttachmentListener(AttachmentAdapter adapter, Attachment attachment) {
        this.adapter = adapter;
        this.attachment = attachment;
    }

    @Override
    public final void onClick(View v) {
        // The attachment is removed by equality, not by position, so the right one is still
        // removed after rows shift.
        adapter.attachments.remove(attachment);
        adapter.notifyDataSetChanged();
    }
}
