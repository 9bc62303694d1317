/*
 * A vertical LinearLayout that shows every row of a ListAdapter as a child view, without
 * recycling. setAdapter moves a data observer from the old adapter to the new one and rebuilds.
 * Each later data change rebuilds all rows again. Every row gets its own click listener that
 * carries its position and forwards to the registered ItemClickCallback.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class ExpandedListView extends LinearLayout
{
	private DataSetObserver dataSetObserver;

	ListAdapter adapter;
	ItemClickCallback itemClickCallback;

	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);
		dataSetObserver = new ListDataObserver(this);
	}

	public ExpandedListView(Context context)
	{
		super(context);
		init();
	}

	public ExpandedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	final void rebuildViews()
	{
		// Drops all old rows and builds each one anew, passing null as the convert view, so no
		// view is reused.
		removeAllViews();
		if (adapter != null)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				View v = adapter.getView(i, null, this);
				v.setOnClickListener(new ItemClickListener(this, i));
				addView(v);
			}
		}
		invalidate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		this.adapter = adapter;
		// The adapter must not be null, since it is dereferenced here.
		adapter.registerDataSetObserver(dataSetObserver);
		rebuildViews();
	}

	public void setOnItemClickListener(ItemClickCallback clickCallback) {
		this.itemClickCallback = clickCallback;
	}
}
