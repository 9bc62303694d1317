package com.gallara.mail.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for formatting log messages of the application. The
 * formatted messages are not printed.
 * 
 */
public final class Logger {

	/**
	 * Format used for timestamps.
	 */
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss,SSS", Locale.ENGLISH);

	/**
	 * Formats a message for the {@code VERBOSE} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logVerbose(String message) {
		// Every level uses the same format, and the level is not included in the text.
		format(message);
	}

	/**
	 * Formats a message for the {@code DEBUG} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logDebug(String message) {
		format(message);
	}

	/**
	 * Formats a message for the {@code INFO} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logInfo(String message) {
		format(message);
	}

	/**
	 * Formats a message for the {@code WARN} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logWarn(String message) {
		format(message);

	}

	/**
	 * Formats a message for the {@code ERROR} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logError(String message) {
		format(message);
	}

	/**
	 * Formats a message for the {@code FATAL} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logFatal(String message) {
		format(message);
	}

	/**
	 * Formats a message for the {@code TRACE} level.
	 * 
	 * @param message
	 *            message to format.
	 */
	public static void logTrace(String message) {
		format(message);
	}

	/**
	 * Produces the thread name, then the wall-clock time with milliseconds, then the message.
	 * Example: "[AsyncExecutor #2] 14:03:07,250 - Execution failure (x)".
	 */
	private static String format(String message) {
		return String.format("[%s] %s - %s", Thread.currentThread().getName(), TIME_FORMAT.format(new Date()), message);
	}

}
