/*
 * FileTypeMap that finds MIME types by file extension in the "mime_types" asset, which the
 * constructor loads once as Java properties.
 */
package com.gallara.mail.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.activation.FileTypeMap;

public final class PropertiesMimeTypeMap extends FileTypeMap {

	private final Properties mimeTypes;
	
	public PropertiesMimeTypeMap(Context context) {
		this.mimeTypes = new Properties();
		
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("mime_types");
			mimeTypes.load(inputStream);
		} catch (IOException e) {
			// A load failure becomes an unchecked exception, so the map is never constructed
			// without its table.
			throw new UnsupportedOperationException("Error loading mime types", e);
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
	}
	
	@Override
	public final String getContentType(File file) {
		return getContentType(file.getName());
	}

	@Override
	public final String getContentType(String pathName) {
		String result = null;
		
		int index = pathName.lastIndexOf(".");
		if (index != -1) {
			// Lower-casing with a fixed locale keeps the lookup, such as "Photo.JPG" to "jpg",
			// independent of the device language.
			String extension = pathName.substring(index + 1).toLowerCase(Locale.ENGLISH);
			String mimeType = mimeTypes.getProperty(extension);
			if (mimeType != null) {
				result = mimeType;
			}
		}
		
		if (result == null) {
			// A name with no dot or an unknown extension falls back to the generic binary type.
			result = "application/octet-stream";
		}
		
		return result;
	}
}
