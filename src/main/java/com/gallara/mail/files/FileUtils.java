/*
 * Static file helpers: an icon chosen by extension, sizes formatted in 1024-based units, whole
 * files read and written as text or bytes, and directory trees walked for deletion. Streams are
 * closed quietly in finally blocks, so read and write errors propagate but errors on close do not.
 */
package com.gallara.mail.files;

import android.content.Context;

import com.gallara.mail.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FileUtils {

	/**
	 * Maps lower-case extensions to drawable ids, stored as boxed Integer values in a raw map.
	 */
	private static final Map iconsByExtension;
	
	static {

		iconsByExtension = new HashMap<>();
		iconsByExtension.put("pdf", R.drawable.ic_file_pdf);
		iconsByExtension.put("jpg", R.drawable.ic_file_image);
		iconsByExtension.put("jpeg", R.drawable.ic_file_image);
		iconsByExtension.put("png", R.drawable.ic_file_image);
	}
	
	public static int getFileIcon(File file) {
		String fileName = file.getName();
		String extension = getFileExtension(fileName);
		if (extension == null) {
			return R.drawable.ic_file_unknown;
		}
		// Keys are matched exactly as given, so "photo.jpg" gets the image icon and "photo.JPG"
		// gets the unknown icon.
		Integer icon = (Integer) iconsByExtension.get(extension);
		if (icon == null) {
			return R.drawable.ic_file_unknown;
		}
		return icon;
	}
	
	public static String formatFileSize(File file, Context context) {
		long length = file.length();
		// Example: 1536 bytes gives "1 " plus the KB text through integer division, and 1572864
		// bytes gives "1.50 " plus the MB text. The bytes case adds no space before its unit.
		if (length < 1024) {
			return String.valueOf(length) + context.getText(R.string.file_length_b);
		} else if (length < 1024*1024) {
			return String.format("%d ", length / 1024) + context.getText(R.string.file_length_kb);
		} else {
			return String.format("%.2f ", length / (double) (1024*1024)) + context.getText(R.string.file_length_mb);
		}
	}
	
	/**
	 * @param file
	 * @return the file size converted to KB or MB
	 */
	public static String getReadableSize(File file) {
		long sizeBytes = file.length();
		// Formatting uses the device locale, so 3670016 bytes can read "3.50 MB" or "3,50 MB".
		if (sizeBytes < 1024) {
			return String.valueOf(sizeBytes) + " Bytes";
		} else if (sizeBytes < 1024*1024) {
			return String.format(Locale.getDefault(), "%d KB", sizeBytes / 1024);
		} else {
			return String.format(Locale.getDefault(), "%.2f MB", sizeBytes / (double) (1024*1024));
		}
	}
	
	/**
	 * Read the string stored in a file
	 * @param file file to read
	 * @param charset charset used to read the string
	 * @return the string stored in the file
	 * @throws IOException if error reading the file
	 */
	public static String readFileText(File file, String charset) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			return IoUtils.readText(inputStream, charset);
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
	}
	
    public static String getFileExtension(String uri) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives an empty string,
        // and a name with no dot gives null.
        int index = uri.lastIndexOf(".");
        return index == -1 ? null : uri.substring(index + 1);
    }

	public static void writeStringToFile(String data, File file, String charset) throws IOException {
		OutputStream outputStream = null;
		try {
			// FileOutputStream truncates an existing file, so its old content is replaced, not
			// appended to.
			outputStream = new FileOutputStream(file);
			outputStream.write(data.getBytes(charset));
			outputStream.flush();
		} finally {
			IoUtils.closeQuietly(outputStream);
		}
	}
	
	public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			outputStream.write(bytes);
			outputStream.flush();
		} finally {
			IoUtils.closeQuietly(outputStream);
		}
	}

	public static void deleteRecursively(File file) {
		if (file == null) return;
		if (file.isDirectory()) {
			File[] fileList = file.listFiles();
			for(int i = 0; i < fileList.length; i++) {
				deleteRecursively(fileList[i]);
			}
		} else {
			file.delete();
		}
	}
}
