/*
 * Ends the setup screen once the user confirms the close dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class InitializationCloseCallback extends ClickCallback
{
	final InitializationActivity activity;

	InitializationCloseCallback(InitializationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		activity.finish();
	}
}
