/*
 * Wizard page for the outgoing SMTP server, like the incoming page but without a protocol choice.
 * onCreateView prefills login, host and password from the "user" and "password" arguments and sets
 * the SSL box from "secure.connection", with a CheckedTextUpdater on the box tied to the port
 * field and SMTP. On Next, host and port are checked, an OutgoingServer is built and passed to
 * OutgoingServerSaveTask, which reports it through the package-private listener on success.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gallara.mail.R;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.account.Credentials;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.CheckedTextUpdater;
import com.gallara.mail.view.WizardPage;

public class OutgoingServerFragment extends WizardPage
{
	public OutgoingServerFragment()
	{
		titleResId = R.string.account_creation_title;
	}

	private EditText hostEditText;
	private EditText portEditText;
	private EditText loginEditText;
	private EditText passwordEditText;
	private CheckBox sslCheckBox;

	/**
	 * Package-private so OutgoingServerSaveTask can reach it when validation succeeds.
	 */
	OutgoingServerListener listener;

	@Override
	protected final void onPrevious()
	{
		listener.onOutgoingServerBack();
	}

	@Override
	protected final void onNext()
	{
		EditText[] requiredFields = { hostEditText, portEditText };
		// The port must be non-empty and pass checkPortFormat before it is parsed below.
		if (ViewUtils.checkNotEmpty(requiredFields) && ViewUtils.checkPortFormat(portEditText))
		{
			OutgoingServer server = new OutgoingServer();
			server.setHost(hostEditText.getText().toString());
			// The checks above make sure the port text is a decimal int.
			server.setPort(Integer.parseInt(portEditText.getText().toString()));
			server.setSsl(sslCheckBox.isChecked());
			// An empty login means no authentication and the password field is ignored.
			if (!MailUtils.isEmpty(loginEditText.getText()))
				server.setAuthenticator(new Credentials(loginEditText.getText().toString(), passwordEditText.getText().toString()));
			else
				server.setAuthenticator((Credentials) null);
			// The same object is both the config to validate and the server reported on success.
			new OutgoingServerSaveTask(this, server, getActivity(), server).execute();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (OutgoingServerListener) activity;
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_account_creation_outgoing_server, container, false);

		hostEditText = (EditText) ret.findViewById(R.id.accountCreationHostEditView);
		portEditText = (EditText) ret.findViewById(R.id.accountCreationPortEditText);
		loginEditText = (EditText) ret.findViewById(R.id.accountCreationLoginEditText);
		passwordEditText = (EditText) ret.findViewById(R.id.accountCreationPasswordEditText);
		sslCheckBox = (CheckBox) ret.findViewById(R.id.accountCreationSslCheckBox);

		// Registered before the box is set from the arguments, so a checked value there also
		// reaches the updater.
		sslCheckBox.setOnCheckedChangeListener(new CheckedTextUpdater(portEditText, Protocol.SMTP));

		Bundle args = getArguments();
		Contact user = (Contact) args.getSerializable("user");
		String password = args.getString("password");

		passwordEditText.setText(password);
		loginEditText.setText(user.getEmail().toString());
		// Host defaults to the domain part of the user's email address.
		hostEditText.setText(user.getEmail().getDomain());

		// A missing "secure.connection" key reads as false, leaving the box unchecked.
		sslCheckBox.setChecked(args.getBoolean("secure.connection"));

		return ret;
	}
}
