/*
 * Starts the data wipe once the user confirms the warning dialog, using the wipe screen's handler
 * holder and the password typed there.
 */
package com.gallara.mail.activities;

import com.gallara.mail.R;
import com.gallara.mail.activities.tasks.ClearDataTask;
import com.gallara.mail.activities.tasks.HandlerContextHolder;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.view.dialog.ClickCallback;

final class WipeDataConfirmCallback extends ClickCallback
{
	final WipeDataActivity activity;

	WipeDataConfirmCallback(WipeDataActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		HandlerContextHolder holder = activity.dataWiper;
		// The password is read when the user confirms, not when the validate item was tapped.
		String password = activity.passwordEditText.getText().toString();
		ProgressTask task = new ClearDataTask(holder, holder.context, holder.handler, password);
		// Sets the text the task shows as its progress message while the data is cleared.
		task.setMessageResId(R.string.settings_wiping_data);
		task.execute();
	}
}
