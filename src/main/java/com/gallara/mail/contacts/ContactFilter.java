/*
 * Matches contacts whose display name contains the query, ignoring case by lowercasing both sides
 * with the default locale. A null query throws at construction.
 */
package com.gallara.mail.contacts;

import java.util.Locale;

import com.gallara.mail.util.Predicate;

public final class ContactFilter implements Predicate {
	private Locale locale = Locale.getDefault();
	private String query;

	public ContactFilter(String query) {
		this.query = query.toLowerCase(locale);
	}

	@Override
	public final boolean test(Object item) {
		Contact c = (Contact) item;
		String name = c.getDisplayName().toLowerCase(locale);
		return name.contains(query);
	}
}
