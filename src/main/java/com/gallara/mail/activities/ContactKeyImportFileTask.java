/*
 * Fills the key import screen's key data field with the text read from the given key file, once
 * the read finishes.
 */
package com.gallara.mail.activities;

import com.gallara.mail.async.ReadFileTask;

import java.io.File;

final class ContactKeyImportFileTask extends ReadFileTask
{
	final ContactKeyImportActivity activity;

	ContactKeyImportFileTask(ContactKeyImportActivity activity, File keyFile)
	{
		super(keyFile);
		this.activity = activity;
	}

	@Override
	protected final void onTextLoaded(String keyText)
	{
		// Replaces whatever is already in the field rather than appending to it.
		activity.keyDataField.setText(keyText);
	}
}
