/*
 * Deletes the messages selected in the mailbox once the user confirms the delete dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class EmailSelectionCallback extends ClickCallback
{
	final EmailActivity activity;

	private final long[] checkedIds;

	EmailSelectionCallback(EmailActivity activity, long[] checkedIds)
	{
		this.activity = activity;
		this.checkedIds = checkedIds;
	}

	@Override
	public final void onConfirm()
	{
		// The folder is read when the user confirms, while the ids were fixed when the dialog was
		// built.
		activity.emailLoader.deleteMessages(checkedIds, activity.getCurrentFolder());
	}
}
