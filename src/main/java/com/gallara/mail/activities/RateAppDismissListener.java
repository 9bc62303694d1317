/*
 * Resets the open count when the rate prompt is dismissed without rating, so the prompt comes back
 * after ten more counted openings.
 */
package com.gallara.mail.activities;

import android.content.DialogInterface;

import com.gallara.mail.core.prefs.Preferences;

final class RateAppDismissListener implements DialogInterface.OnDismissListener
{
	final RateAppRunnable owner;

	private final Preferences preferences;

	RateAppDismissListener(RateAppRunnable owner, Preferences preferences)
	{
		this.owner = owner;
		this.preferences = preferences;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		// From 0 the runs count 1, 2 and so on, and the prompt shows again when the count reaches
		// 10.
		preferences.setInt("openingApplicationCount", 0);
		RateAppRunnable.save(preferences);
		owner.activity.dialog = null;
	}
}
