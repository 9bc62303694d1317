/*
 * Wizard page collecting a name, email, optional comment and validity period for a new key pair.
 * onCreateView prefills name and email from the "user" Contact in the arguments and offers years
 * or months as the unit. onNext checks the required fields and email format, turns the period into
 * an absolute expiry date counted from now, and passes everything to KeypairGenListener, which
 * onAttach binds to the activity.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.gallara.mail.R;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.LabeledValue;
import com.gallara.mail.view.WizardPage;
import com.gallara.mail.view.adapter.SpinnerAdapters;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

// This page of the wizard gathers information to complete the identity
// for which we will create a key pair
public class KeypairGenInfosFragment extends WizardPage
{
	public KeypairGenInfosFragment()
	{
		titleResId = R.string.user_keypair_gen_title_infos;
	}

	private EditText usernameEditText;
	private EditText emailEditText;
	private EditText commentsEditText;
	private EditText expirationEditText;
	private Spinner expirationSpinner;

	/**
	 * List order equals spinner order, so the selected position indexes straight into this list.
	 */
	private List<LabeledValue<Integer>> expirationUnits;

	private KeypairGenListener listener;

	@Override
	protected final void onPrevious()
	{
		listener.onKeypairGenBack();
	}

	@Override
	protected final void onNext()
	{
		EditText[] requiredFields;

		// Check if all required fields are not empty
		requiredFields = new EditText[] { usernameEditText, emailEditText, expirationEditText };
		// The comment field is optional and may be passed on as an empty string.
		if (ViewUtils.checkNotEmpty(requiredFields) && ViewUtils.checkEmailFormat(emailEditText))
		{
			int expiration = Integer.parseInt(expirationEditText.getText().toString());
			// Maps the spinner position to the unit code stored in the LabeledValue.
			int expirationUnit = expirationUnits.get(expirationSpinner.getSelectedItemPosition()).value;
			// compute expiration date based on selected units
			Calendar expirationDate = Calendar.getInstance();
			// From the current time: an amount of 3 with code 1 gives now plus 3 months, with code
			// 2 now plus 3 years.
			switch (expirationUnit)
			{
			case 1:
				expirationDate.add(Calendar.MONTH, expiration);
				break;
			case 2:
				expirationDate.add(Calendar.YEAR, expiration);
				break;
			}

			// The date passed on is the Date form of the computed Calendar.
			listener.onKeypairGenerate(usernameEditText.getText().toString(), emailEditText.getText().toString(), commentsEditText.getText().toString(), expirationDate.getTime());
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (KeypairGenListener) activity;
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_user_keypair_gen_infos, container, false);
		// init widgets
		usernameEditText = (EditText) ret.findViewById(R.id.userKeyPairGenUsernameEditView);
		emailEditText = (EditText) ret.findViewById(R.id.userKeyPairGenEmailEditText);
		commentsEditText = (EditText) ret.findViewById(R.id.userKeyPairGenCommentsEditText);
		expirationEditText = (EditText) ret.findViewById(R.id.userKeyPairGenExpirationEditText);
		expirationSpinner = (Spinner) ret.findViewById(R.id.userKeyPairGenExpirationSpinner);

		// -- Create spinner items --

		// unit codes: 2 for years, 1 for months
		expirationUnits = new LinkedList<LabeledValue<Integer>>();
		expirationUnits.add(new LabeledValue<Integer>(2, R.string.user_keypair_gen_years, getActivity()));
		expirationUnits.add(new LabeledValue<Integer>(1, R.string.user_keypair_gen_months, getActivity()));

		expirationSpinner.setAdapter(SpinnerAdapters.createSpinnerAdapter(getActivity(), expirationUnits));
		// Position 0 is the years entry, so years is the default unit.
		expirationSpinner.setSelection(0);

		Bundle args = getArguments();
		// The arguments must carry a "user" Contact; the defaults below read its email and display
		// name.
		Contact user = (Contact) args.getSerializable("user");
		// Set default value for username and email fields
		emailEditText.setText(user.getEmail().toString());
		usernameEditText.setText(user.getDisplayName());

		return ret;
	}
}
