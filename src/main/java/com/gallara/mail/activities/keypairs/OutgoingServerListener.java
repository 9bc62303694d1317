/*
 * Callbacks reporting a validated outgoing server or a step back.
 */
package com.gallara.mail.activities.keypairs;

import com.gallara.mail.account.OutgoingServer;

public interface OutgoingServerListener
{
	void onOutgoingServerSaved(OutgoingServer server);

	void onOutgoingServerBack();
}
