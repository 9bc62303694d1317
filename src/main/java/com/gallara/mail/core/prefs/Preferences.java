package com.gallara.mail.core.prefs;

import com.gallara.mail.core.Persistable;

/** 
 * Application preferences file.
 */
public interface Preferences extends Persistable {

	/**
	 * Defines the value for the specified property key.
	 * 
	 * @param key property key
	 * @param value to set
	 */
	void setInt (String key, int value); 
	
	/**
	 * Sets the specified property key to <code>false</code>.
	 * 
	 * @param key property key
	 */
	void setFalse (String key); 

	/**
	 * Loads the value for the specified integer property.
	 * If the property is undefined, the specified default is returned.
	 * 
	 * @param key property key
	 * @param defaultValue default value to use in the key is not defined
	 * @return loaded property
	 */
	int getInt (String key, int defaultValue); 

	/**
	 * Loads the value for the specified boolean property.
	 * If the property is undefined, the value is set to <code>true</code>.
	 * 
	 * @param key property key
	 * @return loaded property
	 */
	boolean getBoolean (String key);
	
}
