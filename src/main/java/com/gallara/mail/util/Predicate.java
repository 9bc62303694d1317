package com.gallara.mail.util;

/**
 * Simple interface of predicate.
 * 
 */
public interface Predicate {

	/**
	 * Performs test on the specified object.
	 * 
	 * @param object
	 *            the object to be tested
	 * @return true if predicate is true for the object
	 */
	boolean test(Object object);
}
