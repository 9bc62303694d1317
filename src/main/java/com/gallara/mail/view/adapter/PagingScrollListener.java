/*
 * On each onLoadMore call, widens the adapter's visible count by one page while items remain
 * beyond it, and otherwise calls onAllItemsShown. With 120 items, a count of 50 grows to 100, then
 * to 150, and getCount caps the result at 120.
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.view.EndlessScrollListener;

final class PagingScrollListener extends EndlessScrollListener {

    final PagingAdapter adapter;

    PagingScrollListener(PagingAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected final void onLoadMore() {
        if (adapter.visibleCount < adapter.visibleItems.size()) {
            adapter.visibleCount += adapter.pageSize;
            adapter.notifyDataSetChanged();
        } else {
            adapter.onAllItemsShown();
        }
    }
}
