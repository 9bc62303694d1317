/*
 * Deletes the thread shown in the message viewer once the user confirms the delete dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class EmailViewerActionCallback extends ClickCallback
{
	final EmailViewerActivity activity;

	EmailViewerActionCallback(EmailViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		activity.threadPresenter.deleteThread(activity.thread);
	}
}
