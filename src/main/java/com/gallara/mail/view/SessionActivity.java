package com.gallara.mail.view;

import android.support.v7.app.ActionBarActivity;

import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.SessionTimeout;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.core.tasks.CronPool;

import java.util.HashSet;
import java.util.Set;

/**
 * Core activity that keeps track of active activities and schedules the
 * session timeout when the single active activity goes away.
 */
public class SessionActivity extends ActionBarActivity
{
	/**
	 * Static, so shared by every activity in the process. Activities add themselves in onResume.
	 */
	private static Set activeActivities = new HashSet();
	private static Set allActivities = new HashSet();
	private static boolean wasSingleActive = false;

	/**
	 * Updates the status of the session. The session should never time out if any
	 * activities are active. This ensures that the timeout will occur only when
	 * the user has not been active for the pre-defined duration. 
	 */
	private static void updateSessionTimeout()
	{
		// Acts only on transitions. Leaving exactly one active activity schedules the timeout, and
		// reaching exactly one cancels it. For example, A pausing (1→0) schedules it and B
		// resuming (0→1) cancels it.
		boolean isSingleActive = activeActivities.size() == 1;
		if (wasSingleActive && !isSingleActive)
		{
			KeyService ks = (KeyService) ServiceRegistry.getService("security");
			// No timeout is scheduled when no one is logged in.
			if (ks.isLoggedIn())
			{
				Preferences prefs = (Preferences) ServiceRegistry.getService("preferences");
				// Falls back to 1 when no timeout preference is stored.
				int timeout = prefs.getInt("session.timeout", 1);
				CronPool.getInstance().schedule(new SessionTimeout(timeout));
			}
		}
		else if (!wasSingleActive && isSingleActive)
		{
			CronPool.getInstance().cancel("session-timeout");
		}
		wasSingleActive = isSingleActive;
	}

	/**
	 * Get the number of active activities in the session
	 * @return int Number of active activities
	 */
	public static int getActiveCount()
	{
		return activeActivities.size();
	}

	/**
	 * Get all activities in this session
	 * @return Set Set of activities
	 */
	public static Set getAllActivities()
	{
		return allActivities;
	}

	/**
	 * On destroy, remove the activity from the
	 * set of all activities.
	 */
	@Override
	public void onDestroy()
	{
		allActivities.remove(this);
		super.onDestroy();
		updateSessionTimeout();
	}

	/**
	 * When this activity pauses, it is no
	 * longer counted as active.
	 */
	@Override
	public void onPause()
	{
		activeActivities.remove(this);
		super.onPause();
		updateSessionTimeout();
	}

	/**
	 * Activity has resumed again.
	 */
	@Override
	public void onResume()
	{
		activeActivities.add(this);
		allActivities.add(this);
		super.onResume();
		updateSessionTimeout();
	}
}
