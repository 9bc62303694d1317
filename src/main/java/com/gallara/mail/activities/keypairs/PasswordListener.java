/*
 * Callback delivering the password the user chose.
 */
package com.gallara.mail.activities.keypairs;

public interface PasswordListener
{
	void onPasswordSet(String password);
}
