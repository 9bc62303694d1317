/*
 * First-start page with a layout and a Next action that asks the hosting WizardActivity to show
 * PasswordFragment.
 */
package com.gallara.mail.activities.keypairs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallara.mail.R;
import com.gallara.mail.view.WizardActivity;
import com.gallara.mail.view.WizardPage;

// Welcome page shown on first start.
public class WelcomeFragment extends WizardPage
{
	public WelcomeFragment()
	{
		titleResId = R.string.welcome_title;
	}

	/**
	 * The cast requires the hosting activity to be a WizardActivity.
	 */
	@Override
	protected final void onNext()
	{
		((WizardActivity) getActivity()).showPage(PasswordFragment.class, false, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_first_start, container, false);
	}
}
