/*
 * Orders Contact objects by display name, ignoring case by lowercasing both names in the default
 * locale captured at construction, so "alice" sorts before "Bob".
 */
package com.gallara.mail.view.adapter;

import com.gallara.mail.contacts.Contact;

import java.util.Comparator;
import java.util.Locale;

final class ContactComparator implements Comparator {

    private Locale locale;

    ContactComparator() {
        locale = Locale.getDefault();
    }

    @Override
    public final int compare(Object first, Object second) {
        final Contact c1 = (Contact) first;
        final Contact c2 = (Contact) second;

        return c1.getDisplayName().toLowerCase(locale).compareTo(
            c2.getDisplayName().toLowerCase(locale)
        );
    }
}
