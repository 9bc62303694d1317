/*
 * Stores integer and boolean settings as Properties text inside an encrypted atomic file. The
 * properties are read from storage on the first get or set and then kept in memory. Setters change
 * only that cache, save writes the whole set back, and clear drops the cache and deletes the file.
 */
package com.gallara.mail.core.prefs;

import android.content.Context;

import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.LogTags;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** 
 * Implements {@link Preferences} interface using a file handled by an {@link AtomicWriteFile}
 * to ensure stability.
 */
public class PreferencesFile implements Preferences {
	
	private static final String logTag = LogTags.tagFor(PreferencesFile.class);
	/**
	 * Stays null until first access and again after clear; loadProperties fills it.
	 */
	private Properties properties;
	private final AtomicWriteFile storage;
	
	
	
	/**
	 * Creates a new instance.
	 * 
	 * @param context to get file path
	 * @param cipherStreams cipher streams used to encrypt the preferences file
	 */
	public PreferencesFile (Context context, CipherFileStreams cipherStreams) {
		
		File file = new File(context.getFilesDir(), "pgpmail.conf");
		storage = new EncryptedAtomicFile(file, cipherStreams);
	}
	
	
	
	// Persistable INTERFACE
	

	@Override
	public final void clear() {
		
		// After the delete, the next access loads nothing and starts from an empty set.
		properties = null;
		storage.delete();
	}
	
	@Override
	public final void save() throws IOException {

		OutputStream os = null;
		
		// If no property was ever read or set, nothing is written and any existing file is left as
		// it is.
		if (properties != null) {
			try {
				os = storage.openWrite();
				properties.store(os, "");
				os.flush();
				Logger.logVerbose("Preferences file saved");
			}
			finally {
				IoUtils.closeQuietly(os);
			}
		}
	}
	
	
	// Preferences INTERFACE
	

	@Override
	public final void setInt(String key, int value) {
		
		String prop = String.valueOf(value);
		loadProperties().setProperty(key, prop);
	}
	
	@Override
	public final int getInt(String key, int defaultValue) {
	
		String prop = getProperty(key);
		// A stored value that is not a decimal integer throws NumberFormatException.
		return (prop != null) ? Integer.parseInt(prop) : defaultValue;
	}
	
	@Override
	public final boolean getBoolean(String key) {
	
		String prop = getProperty(key);
		// A missing key reads as true; any stored text other than "true" (in any letter case)
		// reads as false.
		return (prop != null) ? Boolean.parseBoolean(prop) : true;
	}
	
	@Override
	public final void setFalse(String key) {
		
		String prop = String.valueOf(false);
		loadProperties().setProperty(key, prop);
	}
	
	
	// INTERNALS
	

	private String getProperty (String key) {

		String prop = loadProperties().getProperty(key);
		return (prop != null) ? prop : null;
	}
	
	/**
	 * Synchronized so that concurrent first calls create and load only one Properties object.
	 */
	private synchronized Properties loadProperties() {
		
		InputStream is = null;
		
		if (properties == null) {
			
			properties = new Properties();
			
			if (storage.exists()) {
				
				try {
					is = storage.openRead();
					properties.load(is);
					Logger.logVerbose("Preferences file loaded");
				}
				catch (IOException ex) {
					// The field is already assigned, so after this failure later calls return that
					// instance without reading the file again.
					throw new UnsupportedOperationException("Error opening preferences file", ex);
				}
				finally {
					IoUtils.closeQuietly(is);
				}
			}
		}
		
		return properties;
	}
	
}
