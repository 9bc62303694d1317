/*
 * Wizard page that collects first name, last name, email and password, and on Next turns them into
 * a Contact plus a separate password string handed to the hosting activity. onAttach binds the
 * activity as the listener and onCreateView binds the four fields, so both must run before onNext
 * reads them. Back is delegated to the listener as well.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.WizardPage;
import com.gallara.mail.contacts.EmailAddress;

// This page of the account creation wizard gathers basic
// information about the account to set up.
public class AccountInfosFragment extends WizardPage
{
	/**
	 * Sets the inherited title resource id for this page.
	 */
	public AccountInfosFragment()
	{
		titleResId = R.string.account_creation_title;
	}

	private EditText lastNameEditText;
	private EditText firstNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;

	/**
	 * The hosting activity, cast in onAttach; an activity that does not implement
	 * AccountInfosListener fails there with a ClassCastException.
	 */
	private AccountInfosListener listener;

	@Override
	protected final void onPrevious()
	{
		listener.onAccountInfosBack();
	}

	@Override
	protected final void onNext()
	{
		EditText[] requiredFields;

		// Check if all fields are not empty
		requiredFields = new EditText[] { emailEditText, passwordEditText, firstNameEditText, lastNameEditText };
		// Short-circuit order means the email format is checked only once every field is
		// non-empty; if either check fails nothing is sent and the page stays.
		if (ViewUtils.checkNotEmpty(requiredFields) && ViewUtils.checkEmailFormat(emailEditText))
		{
			// Email is valid
			if (listener != null)
			{
				EmailAddress mailAddress = new EmailAddress(emailEditText.getText().toString());
				Contact user = Contact.create(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), mailAddress);
				// The password is not stored in the Contact; it travels beside it as its own
				// argument.
				listener.onAccountInfosEntered(user, passwordEditText.getText().toString());
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (AccountInfosListener) activity;
		// With the instance retained, onAttach runs again after the activity is recreated, so the
		// listener is rebound to the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View ret = inflater.inflate(R.layout.fragment_account_creation_infos, container, false);
		// init widgets
		firstNameEditText = (EditText) ret.findViewById(R.id.accountCreationFirstNameEditText);
		lastNameEditText = (EditText) ret.findViewById(R.id.accountCreationLastNameEditText);
		emailEditText = (EditText) ret.findViewById(R.id.accountCreationEmailEditView);
		passwordEditText = (EditText) ret.findViewById(R.id.accountPasswordEditText);

		return ret;
	}
}
