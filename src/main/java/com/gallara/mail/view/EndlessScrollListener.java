/*
 * Calls onLoadMore once the rows left below the screen fall within five of the end. For example,
 * 50 total, 10 visible and first visible 35 give 40 <= 40. Further calls are then held until the
 * list's total grows past the count seen when the load was asked for.
 */
package com.gallara.mail.view;

import android.widget.AbsListView;

/**
 * Scroll listener that asks for more items when the
 * end of the list comes near.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
	private final int threshold = 5;
	private boolean loadPending;
	private int lastTotal;

	protected abstract void onLoadMore();

	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount)
	{
		// An empty list, or one fully on screen, clears the pending flag instead of loading.
		if (totalCount != 0 && visibleCount != totalCount)
		{
			if (loadPending && totalCount > lastTotal)
			{
				loadPending = false;
				lastTotal = totalCount;
			}

			if (!loadPending && totalCount - visibleCount <= firstVisible + threshold)
			{
				onLoadMore();
				loadPending = true;
				lastTotal = totalCount;
			}
		}
		else
		{
			loadPending = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
