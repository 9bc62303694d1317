package com.gallara.mail.core.keys;

/** 
 * Exception thrown if a crypto/key error occurs.
 */
public final class KeyException extends Exception {

	/**
	 * Creates a new instance.
	 * 
	 * @param msg error message
	 * @param cause exception cause
	 */
	public KeyException (String msg, Throwable cause) {

		super(msg, cause);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param msg error message
	 */
	public KeyException (String msg) {

		super(msg);
	}
	
}
