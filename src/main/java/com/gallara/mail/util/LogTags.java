package com.gallara.mail.util;

/**
 * Utility class for creating log tags for different classes and separate the
 * according log messages.
 * 
 */
public final class LogTags {

	/**
	 * Creates the log tag for the specified class.
	 * 
	 * @param clazz
	 *            class of the object for which tag is created
	 * @return log tag for specified class
	 */
	public static String tagFor(Class clazz) {
		// Uses the simple name only, so same-named classes in different packages share one tag.
		// Example: "PgpMail_ReadFileTask".
		return "PgpMail_" + clazz.getSimpleName();
	}
}
