/*
 * Wizard page with two radio buttons choosing between generating and importing a key pair. Next
 * opens KeypairGenInfosFragment or KeypairImportFragment with the same arguments bundle, and Back
 * picks its target from the arguments. Unlike most pages here it navigates itself through showPage
 * rather than through a listener.
 */
package com.gallara.mail.activities.keypairs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.gallara.mail.R;
import com.gallara.mail.view.WizardPage;

// Page where the user can choose between a new generated key pair
// or the import of an existing one
public class KeypairChoiceFragment extends WizardPage
{
	public KeypairChoiceFragment()
	{
		titleResId = R.string.user_keypair_title;
	}

	private RadioButton genButton;
	private RadioButton importButton;

	@Override
	protected final void onPrevious()
	{
		Bundle args = getArguments();
		@SuppressWarnings("rawtypes")
		Class previousPage = args.containsKey("known.server") ? AccountInfosFragment.class : OutgoingServerFragment.class;
		showPage(previousPage, args);
	}

	@Override
	protected final void onNext()
	{
		// If neither button is checked, Next does nothing.
		if (genButton.isChecked())
		{
			showPage(KeypairGenInfosFragment.class, getArguments());
		} else if (importButton.isChecked())
		{
			showPage(KeypairImportFragment.class, getArguments());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_user_keypair, container, false);

		genButton = (RadioButton) ret.findViewById(R.id.userKeyPairGenButton);
		importButton = (RadioButton) ret.findViewById(R.id.userKeyPairImportButton);

		return ret;
	}
}
