package com.gallara.mail.activities;

import android.content.DialogInterface;

import com.gallara.mail.R;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.util.Logger;
import com.gallara.mail.view.dialog.ButtonMode;
import com.gallara.mail.view.dialog.Dialogs;

import java.io.IOException;

/**
 * Counts app openings and asks for a rating on the tenth.
 */
final class RateAppRunnable implements Runnable
{
	final EmailActivity activity;

	RateAppRunnable(EmailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		Preferences preferences = (Preferences) ServiceRegistry.getService("preferences");
		int count = preferences.getInt("openingApplicationCount", 0);

		// Check the number of times opened, update the count in prefs
		// Count must be below 11, to avoid too much writes on SharedPreferences

		count++;
		Logger.logVerbose("rateIfNecessary " + count);

		// Example: a stored 9 becomes 10, so the dialog shows and 10 is saved.
		if (count == 10)
		{
			activity.dialog = Dialogs.createDialog(activity, R.string.rate_app, activity.getResources().getString(R.string.five_stars, activity.getResources().getString(R.string.app_name)), ButtonMode.OK_MODE, null);
			activity.dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.google_play_store), new RateAppClickListener(this, preferences));
			activity.dialog.setOnDismissListener(new RateAppDismissListener(this, preferences));
			activity.dialog.setCancelable(true);
			activity.dialog.show();
		}

		// At 11 or more nothing is written. A stored 10 or 11 therefore stays put, and the prompt
		// never returns on its own.
		if (count <= 10)
		{
			preferences.setInt("openingApplicationCount", count);
			save(preferences);
		}
	}

	/**
	 * Writes the preferences, so that the count outlives the app's process.
	 */
	static void save(Preferences preferences)
	{
		try
		{
			preferences.save();
		}
		catch (IOException e)
		{
			Logger.logError("Error saving preferences");
		}
	}
}
