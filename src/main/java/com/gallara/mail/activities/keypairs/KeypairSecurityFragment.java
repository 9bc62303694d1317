/*
 * Wizard page choosing key size, algorithm and passphrase for key generation. onCreateView fills
 * the algorithm spinner with every KeyAlgorithm value and the size spinner with 1024, 2048 and
 * 4096. onNext maps the selected positions back into those two lists and passes the values with
 * the passphrase to KeypairSecurityListener, which onAttach binds to the activity.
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
import com.gallara.mail.core.keys.KeyAlgorithm;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.LabeledValue;
import com.gallara.mail.view.WizardPage;
import com.gallara.mail.view.adapter.ReplaceableArrayAdapter;
import com.gallara.mail.view.adapter.SpinnerAdapters;

import java.util.LinkedList;
import java.util.List;

public class KeypairSecurityFragment extends WizardPage
{
	public KeypairSecurityFragment()
	{
		titleResId = R.string.user_keypair_gen_title_security;
	}

	private Spinner keySizeSpinner;
	private Spinner algorithmSpinner;
	private EditText passphraseEditText;
	private EditText passphraseConfirmationEditText;

	/**
	 * Both lists follow spinner order, so a selected position is a valid index into them.
	 */
	private List<LabeledValue<KeyAlgorithm>> algorithms;
	private List<Integer> keySizes;

	private KeypairSecurityListener listener;

	@Override
	protected final void onPrevious()
	{
		listener.onKeypairSecurityBack();
	}

	/**
	 * An empty passphrase is accepted without looking at the confirmation field, so an empty
	 * passphrase with a filled confirmation still passes as ""; a non-empty one must pass
	 * checkPasswordsMatch.
	 */
	@Override
	protected final void onNext()
	{
		// Checking the user-entered password
		if (MailUtils.isEmpty(passphraseEditText.getText()) || ViewUtils.checkPasswordsMatch(passphraseEditText, passphraseConfirmationEditText))
		{
			String passphrase = passphraseEditText.getText().toString();

			// The Integer from keySizes is unboxed to the int parameter.
			listener.onKeypairSecurityChosen(keySizes.get(keySizeSpinner.getSelectedItemPosition()), algorithms.get(algorithmSpinner.getSelectedItemPosition()).value, passphrase);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (KeypairSecurityListener) activity;
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_user_keypair_gen_security, container, false);

		// -- Initialize widgets --

		keySizeSpinner = (Spinner) ret.findViewById(R.id.userKeyPairGenKeySizeSpinner);
		algorithmSpinner = (Spinner) ret.findViewById(R.id.userKeyPairGenAlgoSpinner);
		passphraseEditText = (EditText) ret.findViewById(R.id.passwordEditText);
		passphraseConfirmationEditText = (EditText) ret.findViewById(R.id.passwordConfirmationEditText);

		// -- Create spinner items --

		algorithms = new LinkedList<LabeledValue<KeyAlgorithm>>();
		// One entry per enum constant, in declaration order, labelled by its name resource.
		for (KeyAlgorithm algorithm : KeyAlgorithm.values())
		{
			algorithms.add(new LabeledValue<KeyAlgorithm>(algorithm, algorithm.getNameResId(), getActivity()));
		}
		algorithmSpinner.setAdapter(SpinnerAdapters.createSpinnerAdapter(getActivity(), algorithms));

		// -- Initialize key sizes spinner items --

		keySizes = new LinkedList<Integer>();
		keySizes.add(1024);
		keySizes.add(2048);
		keySizes.add(4096);

		ReplaceableArrayAdapter<Integer> adapter = new ReplaceableArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, keySizes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		keySizeSpinner.setAdapter(adapter);

		// Position 1 makes 2048 the default size.
		keySizeSpinner.setSelection(1);

		return ret;
	}
}
