/*
 * Moves the messages selected in the mailbox list to the folder the user picks in the move dialog.
 * The ids are captured when the dialog is built and the move runs through the activity's email
 * loader.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.view.dialog.MoveEmailDialog;

import java.util.Collection;

final class EmailFolderPickerDialog extends MoveEmailDialog
{
	final EmailActivity activity;

	private final long[] checkedIds;

	EmailFolderPickerDialog(EmailActivity activity, Context context,
		Collection movableWebFolders, String currentFolder, int messageCount, long[] checkedIds)
	{
		super(context, movableWebFolders, currentFolder, true, messageCount);
		this.activity = activity;

		this.checkedIds = checkedIds;
	}

	@Override
	protected final void onFolderChosen(String destinationFolder)
	{
		// The source folder is read from the activity when the user picks, not from the
		// currentFolder given to the constructor.
		activity.emailLoader.moveMessages(checkedIds, activity.currentFolder, destinationFolder);
	}
}
