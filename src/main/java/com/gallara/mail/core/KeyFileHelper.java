package com.gallara.mail.core;

import android.os.Environment;

import java.io.File;

/** 
 * Locations of the key files exchanged through the external storage (SD card).
 */
public final class KeyFileHelper {

	private static final String dataDirName = "Gallara";

	/**
	 * Creates the key files folder when the SD card is available.
	 */
	public KeyFileHelper () {
		
		if (isSdCardAvailable()) {
			getDataDir().mkdirs();
		}
	}

	/**
	 * Tells whether the external storage is mounted for reading and writing.
	 * 
	 * @return <code>true</code> if the SD card can be used
	 */
	public static boolean isSdCardAvailable () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tells whether key files can be looked up, that is whether the SD card is available.
	 * 
	 * @return <code>true</code> if key files can be read
	 */
	public static boolean isEnabled () {
		return isSdCardAvailable();
	}

	/**
	 * Returns the key files folder, where the keystore is exported.
	 * 
	 * @return folder on the external storage
	 */
	public static File getDataDir () {
		return new File(Environment.getExternalStorageDirectory(), dataDirName);
	}

	/**
	 * Returns the public key file of a contact.
	 * 
	 * @param email contact email
	 * @return armored public key file
	 */
	public static File fileFor (String email) {
		return new File(getDataDir(), email + ".asc");
	}

	/**
	 * Returns the file the user's key pair is exported to.
	 * 
	 * @param email user email
	 * @return key pair file
	 */
	public static File keyFileFor (String email) {
		return new File(getDataDir(), email + "-keypair.asc");
	}

	/**
	 * Returns the file the user's key pair is imported from, the one {@link #keyFileFor} writes.
	 * 
	 * @param email user email
	 * @return key pair file
	 */
	public static File getKeyFile (String email) {
		return keyFileFor(email);
	}
}
