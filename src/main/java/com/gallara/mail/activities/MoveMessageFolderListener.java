/*
 * Folder picker dialog for one message: once the user chooses a destination folder, it asks the
 * viewer's presenter to move that message there.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.view.dialog.MoveEmailDialog;

import java.util.Collection;

final class MoveMessageFolderListener extends MoveEmailDialog{
	
	final EmailViewerActivity activity;
	private final MailMessage message;
	
	MoveMessageFolderListener(final EmailViewerActivity emailviewer, Context context,
			Collection folder, String folderName, MailMessage message){
		super(context, folder, folderName, false, 1);
		this.activity = emailviewer;
		this.message = message;
	}
	
	@Override
	protected final void onFolderChosen(String destinationFolder){
		// Receives the folder the user chose in the dialog.
		activity.threadPresenter.moveMessage(message, destinationFolder);
	}
}
