/*
 * One instance is bound to each row's position when the rows are built. A click reports that
 * position to the list's callback; nothing happens when no callback is set.
 */
package com.gallara.mail.view;

import android.view.View;

final class ItemClickListener implements View.OnClickListener
{
	final ExpandedListView list;
	
	private int position;

	ItemClickListener(ExpandedListView list, int position)
	{
		this.list = list;
		this.position = position;
	}

	@Override
	public final void onClick(View v)
	{
		if (list.itemClickCallback != null)
		{
			list.adapter.getItemId(position);
			list.itemClickCallback.onItemClick(position);
		}
	}
}
