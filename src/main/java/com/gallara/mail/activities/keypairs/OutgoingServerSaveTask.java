/*
 * ValidateServerTask subclass that, once validation succeeds, hands the outgoing server to the
 * owning fragment's listener.
 */
package com.gallara.mail.activities.keypairs;

import android.content.Context;

import com.gallara.mail.async.ValidateServerTask;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.ServerConfig;

final class OutgoingServerSaveTask extends ValidateServerTask
{
	/**
	 * Kept so the listener is looked up on the fragment at success time.
	 */
	final OutgoingServerFragment fragment;
	private final OutgoingServer server;

	OutgoingServerSaveTask(OutgoingServerFragment fragment, ServerConfig config, Context context, OutgoingServer server)
	{
		super(config, context);
		this.fragment = fragment;
		this.server = server;
	}

	@Override
	protected final void onSuccess()
	{
		fragment.listener.onOutgoingServerSaved(server);
	}
}
