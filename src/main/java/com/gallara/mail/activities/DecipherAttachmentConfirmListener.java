/*
 * Dialog that asks before opening an enciphered attachment; on confirmation it can turn off future
 * prompts, then asks the presenter to decipher and open the file.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.activities.tasks.MessageActions;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.view.dialog.OpenAttachmentDialog;

final class DecipherAttachmentConfirmListener extends OpenAttachmentDialog{
	final EmailViewerActivity activity;
	
	DecipherAttachmentConfirmListener(EmailViewerActivity emailviewer, Context context,
			Attachment attachment){
		super(context, attachment);
		activity = emailviewer;
	}
	
	@Override
	 protected final void onOpenConfirmed(Attachment attachment, boolean notAgain){
		 // When the user ticks the "don't ask again" box, the attachment prompt preference is
		 // switched off before the open goes ahead.
		 if (notAgain){
        	 MessageActions.disableAttachmentDialog();
         }
           activity.threadPresenter.decipherAndOpen(attachment);
	}
}
