/*
 * Callbacks for importing a key from a file or from text, each with the optional current password
 * and new passphrase, or going back.
 */
package com.gallara.mail.activities.keypairs;

import java.io.File;

public interface KeypairImportListener
{
	void onKeyFileImported(File keyFile, String originalKeyPassword, String newPassphrase);

	void onKeyTextImported(String keyText, String originalKeyPassword, String newPassphrase);

	void onKeypairImportBack();
}
