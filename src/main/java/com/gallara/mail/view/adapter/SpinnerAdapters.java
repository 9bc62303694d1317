package com.gallara.mail.view.adapter;

import android.content.Context;

import java.util.List;

/**
 * Produces {@link android.widget.SpinnerAdapter} objects.
 */
public final class SpinnerAdapters {

    /**
     * Creates a list adapter for {@link android.widget.Spinner}.
     *
     * @param context A {@link Context} object
     * @param items Elements to be put into spinner
     * @return A {@link android.widget.SpinnerAdapter} implementation
     */
    public static ReplaceableArrayAdapter createSpinnerAdapter(
            Context context, List items) {
        // Rows of the closed spinner use the platform's single-line spinner item layout.
        final ReplaceableArrayAdapter adapter = new ReplaceableArrayAdapter(
            context, android.R.layout.simple_spinner_item, items
        );
        // The open drop-down gets its own platform layout. Without this call, ArrayAdapter reuses
        // the closed-row layout for the drop-down too.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
