/*
 * Closes the email editor once the user confirms the close dialog; declining leaves the editor
 * open.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class EditorCloseCallback extends ClickCallback
{
	final EmailEditorActivity activity;

	EditorCloseCallback(EmailEditorActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		activity.finish();
	}
}
