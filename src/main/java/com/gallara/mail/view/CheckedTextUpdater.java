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
	private final Protocol values;

	public CheckedTextUpdater(EditText mPortEdit, Protocol mValues)
	{
		values = mValues;
		editText = mPortEdit;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Checked sets the field to the protocol's default SSL port, unchecked to its plain
		// default port. Either way it overwrites whatever the user typed.
		if (isChecked)
		{
			editText.setText(String.valueOf(values.getDefaultSslPort()));
		}
		else
		{
			editText.setText(String.valueOf(values.getDefaultPort()));
		}
	}
}
