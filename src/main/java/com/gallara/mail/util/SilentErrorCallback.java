package com.gallara.mail.util;

/**
 * Callback which ignores operation error and does nothing.
 * 
 */
public abstract class SilentErrorCallback implements Callback {

	/**
	 * Final, so subclasses implement only onResult and errors are always discarded.
	 */
	@Override
	public final void onError(Exception e) {
	}

}
