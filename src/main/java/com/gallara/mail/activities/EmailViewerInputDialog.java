/*
 * Moves the thread shown in the message viewer to the folder the user picks, through the viewer's
 * thread presenter.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.view.dialog.MoveEmailDialog;

import java.util.Collection;

/**
 * Move dialog for the displayed thread. The message count given is always 1.
 */
final class EmailViewerInputDialog extends MoveEmailDialog
{
	final EmailViewerActivity activity;

	EmailViewerInputDialog(EmailViewerActivity activity, Context context, Collection movableWebFolders, String currentFolder)
	{
		super(context, movableWebFolders, currentFolder, true, 1);
		this.activity = activity;
	}

	@Override
	protected final void onFolderChosen(String destinationFolder)
	{
		// The thread is read from the activity when the user picks, so the whole displayed thread
		// is moved.
		activity.threadPresenter.moveThread(activity.thread, destinationFolder);
	}
}
