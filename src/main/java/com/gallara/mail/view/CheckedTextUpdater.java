package com.gallara.mail.view;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.gallara.mail.account.Protocol;

/**
 * Listens for changes on a checkbox and updates the port value to match
 * the setting.
 */
public final class CheckedTextUpdater implements CompoundButton.OnCheckedChangeListener
{
	private final EditText editText;
	private final Protocol protocol;

	public CheckedTextUpdater(EditText portEdit, Protocol protocol)
	{
		this.protocol = protocol;
		editText = portEdit;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Checked sets the field to the protocol's default SSL port, unchecked to its plain
		// default port. Either way it overwrites whatever the user typed.
		if (isChecked)
		{
			editText.setText(String.valueOf(protocol.getDefaultSslPort()));
		}
		else
		{
			editText.setText(String.valueOf(protocol.getDefaultPort()));
		}
	}
}
