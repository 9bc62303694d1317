package com.gallara.mail.async;

import android.os.AsyncTask;

import com.gallara.mail.files.FileUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Asynchronous task for reading text from the file and automatic invoking
 * onTextLoaded callback.
 * 
 * 
 */
public abstract class ReadFileTask extends AsyncTask {

	private static final String TAG = LogTags.tagFor(ReadFileTask.class);

	private final File file;

	public ReadFileTask(File file) {
		this.file = file;
	}

	/**
	 * Method called after reading text from the file.
	 * 
	 * @param text
	 *            string read from the file
	 */
	protected abstract void onTextLoaded(String text);

	/**
	 * Decodes the file as UTF-8. Returns null when reading fails, and the IOException is only
	 * logged.
	 */
	private String readText() {
		String text = null;
		try {
			text = FileUtils.readFileText(file, "UTF-8");
		} catch (IOException e) {
			Logger.logFatal("Error reading file " + file);
		}
		return text;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return readText();
	}

	@Override
	protected void onPostExecute(Object result) {
		String text = (String) result;
		// A failed read yields null, so onTextLoaded is not called and the subclass receives no
		// error signal.
		if (text != null) {
			onTextLoaded(text);
		}
	}
}
