/*
 * Callbacks from the account info page: entered contact and password, or back.
 */
package com.gallara.mail.activities.keypairs;

import com.gallara.mail.contacts.Contact;

public interface AccountInfosListener
{
	void onAccountInfosEntered(Contact user, String password);

	void onAccountInfosBack();
}
