/*
 * Deletes a fixed set of contacts through the contacts screen's loader once the user confirms the
 * delete dialog.
 */
package com.gallara.mail.activities;

import com.gallara.mail.view.dialog.ClickCallback;

final class ContactsDeleteCallback extends ClickCallback
{
	final ContactsListActivity activity;
	private final long[] contactIds;

	ContactsDeleteCallback(ContactsListActivity activity, long[] contactIds)
	{
		this.activity = activity;
		// These ids are captured when the dialog is built, so a later change to the selection does
		// not change what gets deleted.
		this.contactIds = contactIds;
	}

	@Override
	public final void onConfirm()
	{
		activity.contactLoader.deleteContacts(contactIds);
	}
}
