/*
 * Loads the PGP key of the contact shown by the key infos screen in the background and hands it,
 * or the failure, to the given handler.
 */
package com.gallara.mail.activities;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.cynovia.process.PgpException;

final class ContactKeyInfosLoadTask extends BackgroundTask
{
	final ContactKeyInfosActivity activity;

	ContactKeyInfosLoadTask(ContactKeyInfosActivity activity, Handler handler)
	{
		// 1: key infos loaded, 2: loading error
		super(handler, 1, 2);
		this.activity = activity;
	}

	@Override
	protected final Object compute() throws PgpException
	{
		// The contact is read from the activity when the task runs; a PgpException thrown here
		// becomes the error result.
		return activity.contact.getPgpKey();
	}
}
