/*
 * Callbacks reporting a validated incoming server or a step back.
 */
package com.gallara.mail.activities.keypairs;

import com.gallara.mail.account.IncomingServer;

public interface IncomingServerListener
{
	void onIncomingServerSaved(IncomingServer server);

	void onIncomingServerBack();
}
