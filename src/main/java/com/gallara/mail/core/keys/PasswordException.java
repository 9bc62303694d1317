package com.gallara.mail.core.keys;

/** 
 * Exception thrown if key/credentials password is invalid.
 */
public final class PasswordException extends Exception {

	/**
	 * Creates a new instance.
	 * 
	 * @param msg error message
	 * @param cause exception cause
	 */
	public PasswordException (String msg, Throwable cause) {

		super(msg, cause);
	}

}
