/*
 * Callbacks delivering the identity and expiry for key generation, or back.
 */
package com.gallara.mail.activities.keypairs;

import java.util.Date;

public interface KeypairGenListener
{
	void onKeypairGenerate(String name, String email, String comments, Date expirationDate);

	void onKeypairGenBack();
}
