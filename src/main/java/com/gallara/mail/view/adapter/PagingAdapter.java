package com.gallara.mail.view.adapter;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter with support for an increasing number of items.
 */
public abstract class PagingAdapter extends SortableFilterableAdapter {


    /**
     * Number of rows added to visibleCount each time the list scrolls near its end.
     */
    int pageSize;
    /**
     * Upper limit on the rows reported by getCount. It starts at one page of 50 and grows as the
     * list is scrolled.
     */
    int visibleCount;

    /**
     * Creates a new empty PagingAdapter
     *
     * @param listView The list this adapter will render
     */
    public PagingAdapter(ListView listView) {
        this(new ArrayList(), listView);
    }

    /**
     * Creates a new PagingAdapter
     *
     * @param data A list of items to show
     * @param listView The list this adapter will render
     */
    private PagingAdapter(List data, ListView listView) {
        super(data);

        this.pageSize = 50;
        this.visibleCount = 50;

        // This replaces any scroll listener the ListView already had.
        listView.setOnScrollListener(new PagingScrollListener(this));
    }

    /**
     * Resets internal visible element count to its starting value
     */
    public final void resetVisibleCount() {
        // Goes back to one page of 50. It does not notify the list itself.
        visibleCount = 50;
    }

    /**
     * Notifies this adapter that all items are shown and we cannot load more
     */
    protected void onAllItemsShown() {

    }

    @Override
    public int getCount() {
        // Reports the smaller of the filtered size and visibleCount, e.g. 120 items with
        // visibleCount 100 gives 100 rows.
        return visibleItems.size() < visibleCount ? visibleItems.size() : visibleCount;
    }
}
