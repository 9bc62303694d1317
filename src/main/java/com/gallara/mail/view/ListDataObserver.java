/*
 * Rebuilds every row of its ExpandedListView whenever the adapter reports a data change.
 */
package com.gallara.mail.view;

import android.database.DataSetObserver;

final class ListDataObserver extends DataSetObserver
{
	final ExpandedListView list;

	ListDataObserver(ExpandedListView list) {
		super();
		this.list = list;
	}
	
	@Override
	public final void onChanged()
	{
		list.rebuildViews();
	}
}
