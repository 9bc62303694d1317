/*
 * Wizard page for the incoming mail server: protocol (IMAP or POP3), host, port, SSL and optional
 * login. onCreateView fills the protocol spinner and prefills login, host and password from the
 * "user" Contact and "password" arguments, while a ServerTypeListener rewrites the port whenever
 * the protocol or the SSL box changes. On Next, host and port are checked, an IncomingServer is
 * built and handed to an IncomingServerSaveTask, whose success callback reports it through the
 * listener. portEditText, sslCheckBox, listener and getSelectedServerType are package-private so
 * those two helper classes can reach them.
 */
package com.gallara.mail.activities.keypairs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gallara.mail.R;
import com.gallara.mail.account.Credentials;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.Protocol;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.util.MailUtils;
import com.gallara.mail.util.ViewUtils;
import com.gallara.mail.view.LabeledValue;
import com.gallara.mail.view.WizardPage;
import com.gallara.mail.view.adapter.SpinnerAdapters;

import java.util.ArrayList;
import java.util.List;

public class IncomingServerFragment extends WizardPage
{
	public IncomingServerFragment()
	{
		titleResId = R.string.account_creation_title;
	}

	private EditText hostEditText;
	/**
	 * Package-private because ServerTypeListener writes default port numbers into it.
	 */
	EditText portEditText;
	private EditText loginEditText;
	private EditText passwordEditText;
	CheckBox sslCheckBox;
	private Spinner serverTypeSpinner;
	/**
	 * Spinner items in display order, IMAP at position 0 and POP3 at position 1.
	 */
	private List<LabeledValue<Protocol>> serverTypes;

	/**
	 * Read by IncomingServerSaveTask when validation succeeds.
	 */
	IncomingServerListener listener;

	/**
	 * Unwraps the Protocol from the selected LabeledValue; the cast holds because the adapter is
	 * built from serverTypes, and a spinner with no selection returns null here.
	 */
	final Protocol getSelectedServerType()
	{
		@SuppressWarnings("unchecked")
		LabeledValue<Protocol> selectedItem = (LabeledValue<Protocol>) serverTypeSpinner.getSelectedItem();
		return selectedItem.value;
	}

	@Override
	protected final void onPrevious()
	{
		listener.onIncomingServerBack();
	}

	@Override
	protected final void onNext()
	{
		EditText[] requiredFields = { hostEditText, portEditText };
		// The port must be non-empty and pass checkPortFormat before parseInt below runs on it.
		if (ViewUtils.checkNotEmpty(requiredFields) && ViewUtils.checkPortFormat(portEditText))
		{
			IncomingServer server = new IncomingServer(getSelectedServerType());
			server.setHost(hostEditText.getText().toString());
			// The checks above make sure the port text is a decimal int.
			server.setPort(Integer.parseInt(portEditText.getText().toString()));
			server.setSsl(sslCheckBox.isChecked());
			// An empty login means no authentication; the password field is then ignored and the
			// authenticator set to null.
			if (!MailUtils.isEmpty(loginEditText.getText()))
				server.setAuthenticator(new Credentials(loginEditText.getText().toString(), passwordEditText.getText().toString()));
			else
				server.setAuthenticator((Credentials) null);
			// The same server object is passed both as the config to validate and as the value
			// reported on success.
			new IncomingServerSaveTask(this, server, getActivity(), server).execute();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (IncomingServerListener) activity;
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.fragment_account_creation_incoming_server, container, false);

		hostEditText = (EditText) ret.findViewById(R.id.accountCreationHostEditView);
		portEditText = (EditText) ret.findViewById(R.id.accountCreationPortEditText);
		loginEditText = (EditText) ret.findViewById(R.id.accountCreationLoginEditText);
		passwordEditText = (EditText) ret.findViewById(R.id.accountCreationPasswordEditText);
		sslCheckBox = (CheckBox) ret.findViewById(R.id.accountCreationSslCheckBox);
		serverTypeSpinner = (Spinner) ret.findViewById(R.id.accountCreationIncomingServerTypeSpinner);

		// One instance handles both the checkbox and the spinner, so either change recomputes the
		// port from the current pair of values.
		ServerTypeListener listener = new ServerTypeListener(this);

		sslCheckBox.setOnCheckedChangeListener(listener);
		serverTypeSpinner.setOnItemSelectedListener(listener);

		// init server types spinner
		serverTypes = new ArrayList<LabeledValue<Protocol>>();
		serverTypes.add(new LabeledValue<Protocol>(Protocol.IMAP, R.string.account_imap, getActivity()));
		serverTypes.add(new LabeledValue<Protocol>(Protocol.POP3, R.string.account_pop3, getActivity()));
		// The spinner's initial selection (IMAP) also reaches ServerTypeListener, so the port
		// field starts at that protocol's default.
		serverTypeSpinner.setAdapter(SpinnerAdapters.createSpinnerAdapter(getActivity(), serverTypes));

		Bundle args = getArguments();
		// The arguments must carry a "user" Contact; without it the calls below throw.
		Contact user = (Contact) args.getSerializable("user");
		String password = args.getString("password");

		passwordEditText.setText(password);
		// Login defaults to the full email address and the host to that address's domain part.
		loginEditText.setText(user.getEmail().toString());
		hostEditText.setText(user.getEmail().getDomain());

		return ret;
	}
}
