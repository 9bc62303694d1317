/*
 * Dialog that asks before opening an attachment; on confirmation it can turn off future prompts,
 * then asks the presenter to open the file.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.activities.tasks.MessageActions;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.view.dialog.OpenAttachmentDialog;

final class OpenAttachmentConfirmListener  extends OpenAttachmentDialog{
	final EmailViewerActivity activity;
	
	OpenAttachmentConfirmListener(EmailViewerActivity emailviewer, Context context,
			Attachment attachment1){
		super(context, attachment1);
		activity = emailviewer;
	}
	
	@Override
    protected final void onOpenConfirmed(Attachment attachment1, boolean notAgain){
         // Ticking "don't ask again" switches off the attachment prompt preference before the
         // attachment is opened.
         if (notAgain){
        	 MessageActions.disableAttachmentDialog();
         }
           activity.threadPresenter.openAttachment(attachment1);
     }
}
