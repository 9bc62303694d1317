package com.gallara.mail.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes go to a ".part" file beside the target, which is renamed onto the target when the stream
 * closes. A lone ".part" file marks a write in progress.
 */
public class AtomicWriteFile {

	public final File file;
	final File tempFile;
	
	public AtomicWriteFile(File file) {
		this.file = file;
		this.tempFile = new File(file.getPath() + ".part");
	}

	/**
	 * @return true if the file is currently writing
	 */
	public final boolean isWriting() {
		// While a write is open the target has been renamed away, so only the ".part" file exists.
		return !file.exists() && tempFile.exists();
	}
	
	public final boolean exists() {
		return file.exists() || tempFile.exists();
	}
	 
	public final void delete() {
		if (file.exists()) {
			file.delete();
		}
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when they wrap the same target path.
		if (obj == null || !(obj instanceof AtomicWriteFile)) return false;
		return ((AtomicWriteFile) obj).file.equals(file);
	}
	
	@Override
	public int hashCode() {
		// Uses only the target file, matching equals.
		int result = file != null ? file.hashCode() : 0;

		result += 355;

		return result;
	}

	@Override
	public String toString() {
		return file.getPath();
	}
	
	/**
	 * @return the input stream to read the file
	 * @throws IOException if another stream is writing the file
	 */
	public final InputStream openRead() throws IOException {
		if (isWriting()) {
			throw new IOException("The file is currently writing");
		}
		return openInputStream(file);
	}
	
	/**
	 * Open the input stream
	 * @param file file to open
	 */
	protected InputStream openInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}
	
	/**
	 * @return the stream to write in the file
	 * @throws IOException
	 */
	public final OutputStream openWrite() throws IOException {
		if (isWriting()) {
			throw new IOException("The file is already writing");
		}
		// Moves the current content aside. The target then no longer exists, so isWriting blocks
		// other readers and writers until close renames it back.
		if (!tempFile.exists() && file.exists()) {
			if (!file.renameTo(tempFile)) {
				throw new IOException("Error setting the atomic file writable");
			}
		}		
		// The output stream truncates the ".part" file, so the old content is replaced rather than
		// appended to. When it cannot be opened the content is moved back, so the file does not
		// stay in the writing state.
		try {
			return new AtomicOutputStream(this, openOutputStream(tempFile));
		} catch (IOException e) {
			if (!file.exists()) {
				tempFile.renameTo(file);
			}
			throw e;
		}
	}
	
	protected OutputStream openOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}
	
	/**
	 * @return the JSON object stored at the file
	 * @throws IOException error when reading the file
	 */
	public final JSONObject readJsonObject() throws IOException, JSONException {
		String string = readString("UTF-8");
		return new JSONObject(string);
	}
	
	/**
	 * @return the JSON array stored at the file
	 * @throws IOException error when reading the file
	 */
	public final JSONArray readJsonArray() throws IOException,
			JSONException {
		String string = readString("UTF-8");
		return new JSONArray(string);
	}

	private String readString(String charset) throws IOException {
		InputStream stream = null;
		try {
			stream = openRead();
			return IoUtils.readText(stream, charset);
		} finally {
			// closeQuietly accepts null, so this also runs when openRead throws.
			IoUtils.closeQuietly(stream);
		}
	}
	
	/**
	 * Save a JSON object to the file
	 * @param data data to save
	 * @throws IOException
	 */
	public final void writeJsonObject(JSONObject data) throws IOException {
		byte[] dataBytes = data.toString().getBytes("UTF-8");
		writeBytes(dataBytes);
	}

	public final void writeJsonArray(JSONArray data) throws IOException {
		byte[] dataBytes = data.toString().getBytes("UTF-8");
		writeBytes(dataBytes);
	}

	private void writeBytes(byte[] bytes) throws IOException {
		OutputStream stream = null;
		try {
			// The new content becomes visible only when this stream is closed below.
			stream = openWrite();	
			stream.write(bytes);
			stream.flush();
		} finally {
			IoUtils.closeQuietly(stream);
		}
	}
}
