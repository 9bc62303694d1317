/*
 * Receives the position of a tapped row in an ExpandedListView, as registered through
 * setOnItemClickListener.
 */
package com.gallara.mail.view;

public interface ItemClickCallback
{
	public void onItemClick(int position);
}
