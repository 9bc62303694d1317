/*
 * Wizard page with a single import button: a click swaps the button for a progress bar and asks
 * the activity, through ImportContactsListener, to start the import. showSuccess then swaps the
 * progress bar for the success text, and terminating the page reports onImportFinished. The three
 * views are only set in onCreateView, so showSuccess must not be called before the view exists.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallara.mail.R;
import com.gallara.mail.view.WizardPage;

// This fragment lets the user import contacts.
public class ImportContactsFragment extends WizardPage implements View.OnClickListener
{
	public ImportContactsFragment()
	{
		titleResId = R.string.contacts_import_title;
	}

	/**
	 * Typed as plain View because only visibility is changed on these three.
	 */
	private View importButton;
	private View progressBar;
	private View successTextView;

	private ImportContactsListener listener;

	// Show the success message on screen.
	public final void showSuccess()
	{
		importButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		successTextView.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void onTerminate()
	{
		listener.onImportFinished();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (ImportContactsListener) activity;
	}

	@Override
	public void onClick(View v)
	{
		// The id check filters clicks, although only the import button registers this fragment as
		// its handler.
		if (v.getId() == R.id.importContactsButton)
		{
			// show progress bar
			importButton.setVisibility(View.GONE);
			// The progress bar stays visible until showSuccess hides it.
			progressBar.setVisibility(View.VISIBLE);
			successTextView.setVisibility(View.GONE);
			// ask the activity to start the import
			listener.onImportRequested();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_import_contacts, container, false);
		importButton = ret.findViewById(R.id.importContactsButton);
		progressBar = ret.findViewById(R.id.importContactsProgressBar);
		successTextView = ret.findViewById(R.id.importContactsSuccessTextView);

		// Registers this fragment as the click handler, which routes the button to onClick.
		importButton.setOnClickListener(this);

		return ret;
	}
}
