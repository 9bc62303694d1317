/*
 * Copies an attachment into a new temp file and builds an ACTION_VIEW intent for it, using the
 * attachment's own content type. The temp file keeps the attachment's extension so a viewer app
 * can recognise it, and ClearTempFilesTask later removes it by its prefix.
 */
package com.gallara.mail.activities.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.files.FileUtils;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.MailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CreateViewIntentTask extends BackgroundTask{
	final MessageActions owner;
	private final Attachment attachment;
	
	CreateViewIntentTask(MessageActions messageactions, Handler handler, Attachment attachment1){
		super(handler, 5, 6);
		owner = messageactions;
		this.attachment = attachment1;
	}
	
	/**
	 * Create view intent.
	 * @return intent
	 * @throws IOException
	 */
	private Intent createViewIntent() throws IOException{
		InputStream attachment2 = null;
		String fileExtension = FileUtils.getFileExtension(attachment.getName());
		// The suffix keeps the attachment's extension, e.g. "photo.jpg" gives a temp file ending
		// ".jpg"; an empty extension becomes ".dat".
		File tmp_file = File.createTempFile("attachment-", (new StringBuilder()).append(".").append(MailUtils.isEmpty(fileExtension) ? "dat" : fileExtension).toString());
		tmp_file.setExecutable(true, true);
		// Read access is granted to everyone, not just the owner, so another app handling the view
		// intent can read the file.
		tmp_file.setReadable(true, false);
		tmp_file.setWritable(true, true);
		OutputStream fileOutput = null;
		try {
			attachment2 = attachment.getInputStream();
			fileOutput = new FileOutputStream(tmp_file);
			IoUtils.copyStream(attachment2, fileOutput);
			fileOutput.flush();
	    }finally{
			IoUtils.closeQuietly(attachment2);
			IoUtils.closeQuietly(fileOutput);
	    }
	    //Create intent
	    Intent viewIntent = new Intent();
	    viewIntent.setAction(Intent.ACTION_VIEW);
	    // The file URI is paired with the attachment's declared content type so the system can
	    // pick a matching viewer.
	    viewIntent.setDataAndType(Uri.fromFile(tmp_file), attachment.getContentType());
	    return viewIntent;
	}

	@Override
	protected final Object compute() throws IOException{
	    return createViewIntent();
	}

}
