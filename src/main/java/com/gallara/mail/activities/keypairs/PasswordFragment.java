/*
 * Wizard page where the user enters a password twice; Next sends it to PasswordListener only when
 * both fields are filled and checkPasswordsMatch accepts them. onAttach binds the activity as the
 * listener and the page overrides only Next, not Back.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallara.mail.R;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.WizardPage;

public class PasswordFragment extends WizardPage
{
	public PasswordFragment()
	{
		titleResId = R.string.account_creation_title_password;
	}

	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private PasswordListener listener;

	@Override
	protected final void onNext()
	{
		EditText[] requiredFields = { passwordEditText, confirmPasswordEditText };
		// Emptiness is checked first, so the match check only ever sees two non-empty fields.
		if (ViewUtils.checkNotEmpty(requiredFields))
		{
			if (ViewUtils.checkPasswordsMatch(passwordEditText, confirmPasswordEditText))
			{
				// A null listener drops the password without sending it.
				if (listener != null)
				{
					listener.onPasswordSet(passwordEditText.getText().toString());
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (PasswordListener) activity;
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_account_creation_password, container, false);

		passwordEditText = (EditText) ret.findViewById(R.id.accountCreationPasswordEditView);
		confirmPasswordEditText = (EditText) ret.findViewById(R.id.accountCreationPasswordConfirmationEditText);

		return ret;
	}
}
