/*
 * Wizard page that shows a key pair's name, email, source and fingerprint, taken from a serialized
 * PgpKey in the fragment arguments, and sets the action bar title from an argument. The host
 * activity is the callback, so advancing past the page calls its onSummaryDone.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.mail.R;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.view.WizardPage;

/**
 * Shows the summary of a user key pair.
 */
public class UserKeyPairSummaryFragment extends WizardPage {

	private TextView nameView, emailView, techIdView, fingerprintView;
	private SummaryCallback callback;
	
	@Override
	protected final void onNext() {
		// Called when the user advances; the callback is the activity cached in onAttach.
		this.callback.onSummaryDone();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement SummaryCallback, or this cast throws ClassCastException. Because
		// the instance is retained across configuration changes, reassigning on every attach keeps
		// the callback pointing at the current activity.
		this.callback = (SummaryCallback) activity;
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_user_keypair_summary, container, false);
		
		this.nameView = (TextView) view.findViewById(R.id.userKeyPairNameView);
		this.emailView = (TextView) view.findViewById(R.id.userKeyPairEmailView);
		this.techIdView = (TextView) view.findViewById(R.id.userKeyPairTechIdView);
		this.fingerprintView = (TextView) view.findViewById(R.id.userKeyPairFingerprintView);		
		
		// The arguments must carry a PgpKey under "keypair" and a string resource id under
		// "title.id"; the views are filled again each time the view is created.
		PgpKey keyPair = (PgpKey) getArguments().getSerializable("keypair");
		
		this.nameView.setText(keyPair.getName());
		this.emailView.setText(keyPair.getEmail());
		this.techIdView.setText(keyPair.getSource());
		this.fingerprintView.setText(keyPair.getFingerprint());
		
		// The host must also be an ActionBarActivity with a support action bar, or this cast
		// fails.
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		actionBarActivity.getSupportActionBar().setTitle(getArguments().getInt("title.id"));
		
		return view;
	}

}
