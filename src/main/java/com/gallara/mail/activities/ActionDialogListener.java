/*
 * Handles a tap in the attachment action dialog: it dismisses the dialog, turns the tapped
 * position into one of six actions, and hands the attachment to the activity's presenter or to the
 * activity itself. When the menu has five entries the position is shifted by one, so the same
 * action numbers serve both menu sizes. The verify action looks through the loaded message's other
 * attachments for a detached signature file before it asks the presenter to check it.
 */
package com.gallara.mail.activities;

import android.content.DialogInterface;

import com.gallara.mail.R;
import com.gallara.mail.a.message.MessageLoader;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.view.dialog.Dialogs;

import java.util.List;

final class ActionDialogListener implements android.content.DialogInterface.OnClickListener{
	
	final EmailViewerActivity activity;
	private final List menuItems;
	private final Attachment attachment;
	private final MessageLoader loader;
	
	ActionDialogListener(EmailViewerActivity emailviewer, List list, 
			Attachment attachment, MessageLoader messageloader){
		this.activity = emailviewer;
		menuItems = list;
		this.attachment = attachment;
		loader = messageloader;
	}
	
	@Override
	public final  void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
        int w = which;
        // A five-entry menu has no slot for action 0, so tapping its first entry (which 0) becomes
        // w 1 and runs saveAttachment.
        if (menuItems.size() == 5) w++;
		
		if (w == 0){
			activity.threadPresenter.importKey(attachment);
		} else if (w == 1){
			activity.threadPresenter.saveAttachment(attachment);
		} else if (w == 2){
			activity.threadPresenter.decipherAndSave(attachment);
		} else if (w == 3){
			activity.openAttachment(attachment);
		} else if (w == 4){
			EmailViewerActivity.openDecipheredAttachment(activity, attachment);
		} else if (w == 5 ){
			List listAttachments = loader.getBody().getAttachments();
            //If not PGP, check for detached signature
			if (!attachment.getName().endsWith(".pgp")){
				Attachment a_att = null;
				// Looks for an attachment named like this one plus ".sig" or ".asc", e.g.
				// "report.pdf.sig" for "report.pdf".
				for (int i = 0; i < listAttachments.size(); i++){
					a_att = (Attachment) listAttachments.get(i);
					if (a_att.getName().equals(attachment.getName() + ".sig") || 
						a_att.getName().equals(attachment.getName() + ".asc")){
						break;
					}
					// Clearing a_att after each miss means it is non-null after the loop only when
					// the break was reached.
					a_att = null;
				}

				if (a_att != null){
					//Verify signature
					activity.threadPresenter.verifySignature(attachment, a_att);
					return;
				}
				// No matching signature attachment was found, so an error dialog is shown and
				// nothing is verified.
				Dialogs.createDialog(activity, R.string.app_name, 
						R.string.email_attachment_verify_signature_error).show();
				return;
			} else
			  //Otherwise, verify contents
			  activity.threadPresenter.verifyAttachment(attachment);
		}
	}
}
