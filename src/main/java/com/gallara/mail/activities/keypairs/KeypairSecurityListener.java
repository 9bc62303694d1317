/*
 * Callbacks delivering the chosen key size, algorithm and passphrase, or a step back.
 */
package com.gallara.mail.activities.keypairs;

import com.gallara.mail.core.keys.KeyAlgorithm;

public interface KeypairSecurityListener
{
	void onKeypairSecurityChosen(int keySize, KeyAlgorithm algorithm, String passphrase);

	void onKeypairSecurityBack();
}
