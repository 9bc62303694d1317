/*
 * Caches the icon and label views of one SimpleItemAdapter row, stored as the row's tag for reuse.
 */
package com.gallara.mail.view.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class SimpleItemHolder {

    final SimpleItemAdapter adapter;
    /** Simple icon. */
    ImageView icon;
    /** Text label. */
    TextView label;

    SimpleItemHolder(SimpleItemAdapter adapter) {
        this.adapter = adapter;
    }
}
