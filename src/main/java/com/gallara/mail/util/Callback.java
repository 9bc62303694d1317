package com.gallara.mail.util;

/**
 * Callback used for notifying callers about operation results.
 * 
 */
public interface Callback {

	/**
	 * Performs actions on the background task result.
	 * 
	 * @param result
	 *            result of the background task performing
	 */
	void onResult(Object result);

	/**
	 * Performs reactions on the background task error.
	 * 
	 * @param error
	 *            error of the background task performing
	 */
	void onError(Exception error);
}
