/*
 * Keeps the incoming server's port field at the default for the selected protocol and SSL setting,
 * reacting both to the protocol spinner and to the SSL checkbox of IncomingServerFragment.
 */
package com.gallara.mail.activities.keypairs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.gallara.mail.account.Protocol;

final class ServerTypeListener implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
	final IncomingServerFragment fragment;

	ServerTypeListener(IncomingServerFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * Overwrites whatever port was typed: SSL on writes the protocol's default SSL port, off its
	 * plain default port.
	 */
	private void updatePort(boolean sslSelected, Protocol protocol)
	{
		if (sslSelected)
		{
			fragment.portEditText.setText(String.valueOf(protocol.getDefaultSslPort()));
		} else
		{
			fragment.portEditText.setText(String.valueOf(protocol.getDefaultPort()));
		}
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Uses the new checked state passed in, with the protocol read from the fragment.
		updatePort(isChecked, fragment.getSelectedServerType());
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Reads the checkbox state from the fragment, since only the spinner changed.
		updatePort(fragment.sslCheckBox.isChecked(), fragment.getSelectedServerType());
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
		// nothing to do
	}
}
