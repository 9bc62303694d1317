/*
 * Closes the email editor once the user confirms the finish dialog; declining leaves the editor
 * open.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class EditorFinishCallback extends ClickCallback
{
	final EmailEditorActivity activity;

	EditorFinishCallback(EmailEditorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		activity.finish();
	}
}
