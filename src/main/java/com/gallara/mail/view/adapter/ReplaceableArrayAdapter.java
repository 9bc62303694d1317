package com.gallara.mail.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

/**
 * Data adapter with an ability to change its contents.
 */
public class ReplaceableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Starts empty and uses the platform spinner item layout.
     */
    public ReplaceableArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
    }

    /**
     * Constructor for the adapter.
     *
     * @param context Application environment.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param objects The objects to represent in the ListView
     */
    public ReplaceableArrayAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    /**
     * Replaces all elements of the adapter.
     *
     * @param elements Items which will replace adapter's data.
     */
    public void replaceAll(Collection<? extends T> elements) {
        // With ArrayAdapter's default notify-on-change setting, clear and each add notify
        // observers separately: n elements give n + 1 notifications. An empty collection leaves
        // the adapter empty.
        clear();

        for (T element : elements) {
            add(element);
        }
    }
}
