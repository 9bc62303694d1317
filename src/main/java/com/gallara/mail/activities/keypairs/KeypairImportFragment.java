/*
 * Wizard page importing an existing key pair, either from pasted key text or from a per-user key
 * file on the SD card. Tapping the SD button derives that file from the "user" Contact's email
 * and, when it exists, remembers it and hides the text field. Next reads the optional current key
 * password and the new passphrase, which passes when both passphrase fields are empty or when
 * checkPasswordsMatch accepts them, since && binds before ||. It then hands the file, or else
 * non-empty pasted text, to KeypairImportListener.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.mail.R;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.WizardPage;

import java.io.File;

public class KeypairImportFragment extends WizardPage implements View.OnClickListener
{
	public KeypairImportFragment()
	{
		titleResId = R.string.user_keypair_import_title;
	}

	private static final String TAG = LogTags.tagFor(KeypairImportFragment.class);
	private EditText pgpKeyEditText;
	private EditText passwordEditText;
	private EditText passphraseEditText;
	private EditText passphraseConfirmationEditText;
	private TextView fileNameTextView;
	/**
	 * Null until an SD lookup finds the file; nothing here resets it afterwards.
	 */
	private File selectedFile;

	private KeypairImportListener listener;

	@Override
	protected final void onPrevious()
	{
		listener.onKeypairImportBack();
	}

	@Override
	protected final void onNext()
	{
		// First read optional original key password.
		String originalKeyPassword = null;
		// No entry gives null, not an empty string, as the original key password.
		if (!MailUtils.isEmpty(passwordEditText.getText()))
			originalKeyPassword = passwordEditText.getText().toString();

		// Checking the user-entered password
		if (MailUtils.isEmpty(passphraseEditText.getText()) && MailUtils.isEmpty(passphraseConfirmationEditText.getText()) || ViewUtils.checkPasswordsMatch(passphraseEditText, passphraseConfirmationEditText))
		{
			// Use the key file from the SD card if one was found, else the entered key text.
			String passphrase = passphraseEditText.getText().toString();
			// A found file takes precedence over the text field; with no file and empty text,
			// nothing is sent.
			if (selectedFile != null)
			{
				listener.onKeyFileImported(selectedFile, originalKeyPassword, passphrase);
			} else if (ViewUtils.checkNotEmpty(pgpKeyEditText))
			{
				// else the pgpKeyEditText must not be empty
				listener.onKeyTextImported(pgpKeyEditText.getText().toString(), originalKeyPassword, passphrase);
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (KeypairImportListener) activity;
		setRetainInstance(true);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.userKeyPairImportPgpSDButton:
				// -- Reading the key from SD card --

				new KeyFileHelper();
				// The expected path comes from KeyFileHelper using the user's email, so the "user"
				// argument must be present.
				File f = KeyFileHelper.getKeyFile(((Contact) getArguments().getSerializable("user")).getEmail().toString());
				Logger.logVerbose("Expected PGP key file " + f.getAbsolutePath());
				// Check if SD card is available
				if (!KeyFileHelper.isSdCardAvailable())
				{
					Toast.makeText(getActivity(), R.string.user_keypair_import_no_sdcard, Toast.LENGTH_LONG).show();
				} else
				{
					if (!f.exists())
					{
						Toast.makeText(getActivity(), R.string.user_keypair_import_no_file, Toast.LENGTH_LONG).show();
					} else
					{
						// Stored for onNext; the text field is hidden because the file now
						// supplies the key.
						selectedFile = f;
						fileNameTextView.setVisibility(View.VISIBLE);
						pgpKeyEditText.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_user_keypair_import, container, false);
		pgpKeyEditText = (EditText) ret.findViewById(R.id.userKeyPairImportPgpEditText);
		passwordEditText = (EditText) ret.findViewById(R.id.userKeyPairImportPasswordEditText);
		passphraseEditText = (EditText) ret.findViewById(R.id.passphraseEditText);
		passphraseConfirmationEditText = (EditText) ret.findViewById(R.id.passphraseConfirmationEditText);
		fileNameTextView = (TextView) ret.findViewById(R.id.userKeyPairImportFromSDCardTextView);

		ret.findViewById(R.id.userKeyPairImportPgpSDButton).setOnClickListener(this);

		return ret;
	}
}
