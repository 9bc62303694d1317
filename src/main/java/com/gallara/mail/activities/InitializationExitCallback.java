/*
 * Ends the setup screen once the user confirms the exit dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class InitializationExitCallback extends ClickCallback
{
	final InitializationActivity activity;

	InitializationExitCallback(InitializationActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		activity.finish();
	}
}
