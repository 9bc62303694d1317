package com.gallara.mail.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gallara.mail.R;

/**
 * Base class for all wizard pages. Provides a getTitleResId() method that
 * is called by the wizard to set the title of the activity.
 */
public class WizardPage extends Fragment
{
	/**
	 * Defaults to the app name. Saved and restored with the fragment state.
	 */
	public int titleResId = R.string.app_name;

	public WizardPage()
	{
		super();
		// Retained so the instance and its fields survive configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Called to display the previous page in the activity
	 */
	protected void onPrevious() {
	}

	/**
	 * Shows another page while maintaining the back stack history
	 * @param clazz The class of the page to show
	 * @param extras The extras bundle used.
	 */
	public final void showPage(Class clazz, Bundle extras)
	{
		WizardActivity wizard = (WizardActivity) getActivity();
		// Always pushes onto the back stack and never marks the page as last.
		wizard.showPage(clazz, true, false, extras);
	}

	/**
	 * Called to display the next page in the activity
	 */
	protected void onNext() {
	}

	/**
	 * Called to end the activity
	 */
	protected void onTerminate() {
	}
	
	/**
	 * Get the title of this portion
	 * @return int Resource id of the title of the fragment
	 */
	public final int getTitleResId()
	{
		return titleResId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Replaces titleResId with the saved value, which is 0 if the key is absent.
			titleResId = savedInstanceState.getInt("title.resid");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putInt("title.resid", titleResId);
		}
	}
}
