/*
 * Reloads a mailbox folder once an earlier operation reports a result, ignoring the result object
 * itself.
 */
package com.gallara.mail.activities;

import com.gallara.mail.util.SilentErrorCallback;

final class EmailFolderLoadCallback extends SilentErrorCallback
{
	final EmailActivity activity;
	private final String folderName;

	EmailFolderLoadCallback(EmailActivity activity, String folderName)
	{
		this.activity = activity;
		this.folderName = folderName;
	}

	@Override
	public final void onResult(Object result)
	{
		// The folder name is the one fixed when this callback was built, not the folder shown now.
		activity.emailLoader.loadMailbox(folderName, true, false, null);
	}
}
