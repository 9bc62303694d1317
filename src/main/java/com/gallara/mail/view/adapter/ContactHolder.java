package com.gallara.mail.view.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Row views kept in the tag. checkBox is visible only in selection mode.
 */
final class ContactHolder {

    final ContactAdapter adapter;
    /** TextView containing a formatted contact name. */
    TextView nameView;
    /** Check box used in contact selection mode. */
    CheckBox checkBox;

    ContactHolder(ContactAdapter adapter) {
        this.adapter = adapter;
    }
}
