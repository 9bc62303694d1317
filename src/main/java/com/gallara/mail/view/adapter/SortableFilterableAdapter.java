package com.gallara.mail.view.adapter;

import android.widget.BaseAdapter;

import com.gallara.mail.a.identity.Entity;
import com.gallara.mail.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * allItems keeps every item, and visibleItems holds the filtered, sorted subset that rows are
 * drawn from. Elements must be Entity.
 */
public abstract class SortableFilterableAdapter extends BaseAdapter {

    /** List of all items filtering will be applied on. */
    protected final List allItems;
    /** List of filtered items. */
    protected final List visibleItems;
    /** A filter Predicate that, when set, will be applied to all the added items. */
    private Predicate filter;
    /** Entity comparator. */
    protected Comparator comparator;

    /**
     * Creates a new empty adapter.
     */
    public SortableFilterableAdapter() {
        this.visibleItems = new ArrayList();
        this.allItems = new ArrayList();
    }

    /**
     * Creates an adapter with given items.
     *
     * @param visibleItems List of initial items
     */
    public SortableFilterableAdapter(List visibleItems) {
        // The given list becomes visibleItems itself and allItems is a copy, so filtering and
        // sorting modify the caller's list.
        this.visibleItems = visibleItems;
        this.allItems = new ArrayList(visibleItems);
    }

    public final Entity getItemAt(int position) {
        // Positions past the end give null instead of throwing. A negative position still throws.
        return visibleItems.size() <= position ? null : (Entity) visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Gives -1 for positions past the end.
        return visibleItems.size() <= position ? -1 : ((Entity) visibleItems.get(position)).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the entities, so an id stays with its item across sorting and filtering.
        return true;
    }

    /**
     * Sets a filter used to remove some of the elements from the
     * visible list.
     *
     * @param filter A Predicate used for filtering elements
     */
    public final void setFilter(Predicate filter) {
        this.filter = filter;

        // Rebuilt from allItems each time, so successive filters do not stack. A null filter shows
        // everything.
        visibleItems.clear();

        if (filter == null) {
            visibleItems.addAll(allItems);
        } else {
            for (Entity s : (List<Entity>) allItems) {
                if (filter.test(s)) {
                    visibleItems.add(s);
                }
            }
        }

        if (comparator != null) {
            Collections.sort(visibleItems, comparator);
        }

        notifyDataSetChanged();
    }

    /**
     * Removes selected elements from the adapter.
     *
     * @param elements Elements to be removed
     */
    public final void removeItems(Collection elements) {
        // Every element equal to one in the collection is removed. Observers are not notified.
        allItems.removeAll(elements);
        visibleItems.removeAll(elements);
    }

    /**
     * Sets a new comparator which will be used in sorting operations.
     *
     * @param comparator Comparator used to sort elements in this adapter
     */
    public final void setComparator(Comparator comparator) {
        this.comparator = comparator;
        // Sorts only the visible list and does not notify. A null comparator falls back to natural
        // ordering, which needs Comparable elements.
        Collections.sort(visibleItems, this.comparator);
    }

    /**
     * Removes all elements from the adapter.
     */
    public final void clear() {
        // Observers are not notified.
        allItems.clear();
        visibleItems.clear();
    }

    /**
     * Returns a current filter Predicate, if set.
     *
     * @return A Predicate used for filtering objects
     */
    public final Predicate getFilter() {
        return filter;
    }

    /**
     * Sets elements of this adapter.
     *
     * @param items The items to be added
     */
    public final void setItems(Collection items) {
        this.visibleItems.clear();
        this.visibleItems.addAll(items);

        this.allItems.clear();
        this.allItems.addAll(items);

        if (comparator != null) {
            Collections.sort(visibleItems, comparator);
        }

        // setFilter rebuilds from allItems, sorts and notifies. Without a filter, nothing here
        // notifies observers.
        if (filter != null) {
            setFilter(filter);
        }
    }
}
