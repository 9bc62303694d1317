/*
 * Handles the rate prompt's store button: it opens the app's store page through a chooser and sets
 * the stored open count to a value the counting in RateAppRunnable no longer writes over.
 */
package com.gallara.mail.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gallara.mail.ContextHolder;
import com.gallara.mail.core.prefs.Preferences;

final class RateAppClickListener implements DialogInterface.OnClickListener
{
	final RateAppRunnable owner;

	private final Preferences preferences;

	RateAppClickListener(RateAppRunnable owner, Preferences preferences)
	{
		this.owner = owner;
		this.preferences = preferences;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The dismiss listener would run after this and reset the count set to 11 below.
		((Dialog) dialog).setOnDismissListener(null);
		dialog.dismiss();

		// The store page is started from the context of the activity that owns the prompt.
		ContextHolder holder = new ContextHolder(owner.activity);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + "com.gallara.mail"));
		holder.context.startActivity(Intent.createChooser(intent, ""));

		// With 11 stored, the next run counts 12, which is neither 10 nor at most 10, so the
		// prompt is never shown and the count never written again.
		preferences.setInt("openingApplicationCount", 11);
		RateAppRunnable.save(preferences);
		// Dropping the reference lets the activity know no rate dialog is open.
		owner.activity.dialog = null;
	}
}
