/*
 * Checks the entered server settings during first setup and, when the check reports success,
 * stores the servers and contact and moves on to choosing a keypair.
 */
package com.gallara.mail.activities;

import android.content.Context;

import com.gallara.mail.activities.keypairs.KeypairChoiceFragment;
import com.gallara.mail.async.ValidateServerTask;
import com.gallara.mail.account.IncomingServer;
import com.gallara.mail.account.OutgoingServer;
import com.gallara.mail.account.ServerConfig;
import com.gallara.mail.contacts.Contact;

final class InitializationTask extends ValidateServerTask
{
	final InitializationActivity activity;

	private final Contact contact;
	private final IncomingServer incomingServer;
	private final OutgoingServer outgoingServer;

	InitializationTask(InitializationActivity activity, ServerConfig serverConfig,
		Context context, IncomingServer incomingServer, OutgoingServer outgoingServer, Contact contact)
	{
		// The parent receives only the config and context; the servers and contact are kept here
		// and used only on success.
		super(serverConfig, context);
		this.activity = activity;

		this.incomingServer = incomingServer;
		this.outgoingServer = outgoingServer;

		this.contact = contact;
	}

	@Override
	protected final void onSuccess()
	{
		// Both servers go onto the setup presenter's account and the contact onto the presenter,
		// all before the keypair page is shown, so nothing is stored when the check fails.
		activity.setupPresenter.getAccount().setIncoming(incomingServer);
		activity.setupPresenter.getAccount().setOutgoing(outgoingServer);
		activity.setupPresenter.setContact(contact);
		// The activity's pending arguments are passed through to the keypair choice page.
		activity.showPage(KeypairChoiceFragment.class, true, false, activity.pendingArgs);
	}
}
