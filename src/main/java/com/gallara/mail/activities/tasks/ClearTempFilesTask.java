/*
 * Background task that deletes the temporary files written when attachments are opened, matching
 * them by file name prefix in the system temp directory.
 */
package com.gallara.mail.activities.tasks;

import android.os.AsyncTask;

import java.io.File;

/**
 * Internal task for clearing temp files
 *
 */
final class ClearTempFilesTask extends AsyncTask {
	final MessageActions owner;
	
	ClearTempFilesTask(MessageActions messageactions){
		owner = messageactions;
	}
	
	@Override
	protected final Object doInBackground(Object aobj[]){
		File afile[] = (new File(System.getProperty("java.io.tmpdir"))).listFiles();
		for(int i = 0; i < afile.length; i++){
			File file = afile[i];
			// File.createTempFile writes to java.io.tmpdir by default, and the view intent tasks
			// use this same "attachment-" prefix, so only their files match.
			if(file.getName().startsWith("attachment-"))
				file.delete();
		}
		return null;
	}		

}
