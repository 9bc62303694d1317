/*
 * Shows a placeholder view while the mailbox list adapter holds no rows and hides it otherwise,
 * updating on each data change.
 */
package com.gallara.mail.activities;

import android.database.DataSetObserver;
import android.view.View;

final class EmptyViewObserver extends DataSetObserver
{
	final EmailActivity activity;

	private final View emptyView;

	EmptyViewObserver(EmailActivity activity, View emptyView)
	{
		this.activity = activity;
		this.emptyView = emptyView;
	}

	@Override
	public final void onChanged()
	{
		if (activity.emailAdapter.isEmpty())
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden placeholder takes no room in the layout.
			emptyView.setVisibility(View.GONE);
		}
	}
}
