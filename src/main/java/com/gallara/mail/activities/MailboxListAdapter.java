/*
 * Loads the next page of message headers for the current folder once the list reports every loaded
 * row as shown.
 */
package com.gallara.mail.activities;

import android.widget.ListView;

import com.gallara.mail.view.adapter.EmailListAdapter;

final class MailboxListAdapter extends EmailListAdapter
{
	final EmailActivity activity;

	MailboxListAdapter(EmailActivity activity, ListView emailListView)
	{
		super(emailListView);
		this.activity = activity;
	}

	@Override
	protected final void onAllItemsShown()
	{
		// The folder is read from the activity at that moment, so the next page comes from the
		// folder now shown.
		activity.emailLoader.loadMoreHeaders(activity.getCurrentFolder());
	}
}
