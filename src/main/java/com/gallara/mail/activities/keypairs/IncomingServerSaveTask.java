/*
 * ValidateServerTask subclass that, once validation succeeds, hands the incoming server to the
 * owning fragment's listener.
 */
package com.gallara.mail.activities.keypairs;

import android.content.Context;

import com.gallara.mail.async.ValidateServerTask;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.ServerConfig;

final class IncomingServerSaveTask extends ValidateServerTask
{
	/**
	 * Kept so the listener is looked up on the fragment at success time, not when the task is
	 * created.
	 */
	final IncomingServerFragment fragment;
	private final IncomingServer server;

	IncomingServerSaveTask(IncomingServerFragment fragment, ServerConfig config, Context context, IncomingServer server)
	{
		super(config, context);
		this.fragment = fragment;
		this.server = server;
	}

	@Override
	protected final void onSuccess()
	{
		fragment.listener.onIncomingServerSaved(server);
	}
}
