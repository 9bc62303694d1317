/*
 * Deciphers an attachment into a new temp file and builds an ACTION_VIEW intent for the plain
 * result. The temp file's extension comes from the attachment name with its cipher extension
 * removed, and the content type is then derived from that temp file's name. ClearTempFilesTask
 * later deletes the file by its "attachment-" prefix.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.files.FileUtils;
import com.gallara.mail.files.IoUtils;
import com.gallara.mail.util.MailUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class DecipherViewIntentTask extends ProgressTask {
	
	final MessageActions owner;
	private final Attachment attachment;
	
	DecipherViewIntentTask(MessageActions messageactions, Context context, Handler handler, 
			Attachment attachment1){
		super(context, handler, 25, 26);
		owner = messageactions;
		this.attachment = attachment1;
	}

	/**
	 * Deciphers the attachment into a temp file and creates a view intent for it
	 * @return intent
	 * @throws KeyException
	 * @throws IOException
	 */
	private Intent createDecipherViewIntent() throws KeyException, IOException{
		InputStream attachment1 = null;
		KeyService keyService = (KeyService) ServiceRegistry.getService("security");
		String fileExtesion = attachment.getName();
		// A missing name falls back to "attachment", which has no extension and so ends up as
		// ".dat".
		if (fileExtesion == null) fileExtesion = "attachment";
		// Removes the four-character cipher extension first, e.g. "report.pdf.pgp" becomes
		// "report.pdf", whose extension is then "pdf".
		if (fileExtesion.endsWith(".pgp") || fileExtesion.endsWith(".asc")) fileExtesion = fileExtesion.substring(0, fileExtesion.length() - 4);
		fileExtesion = FileUtils.getFileExtension(fileExtesion);
	    File tmpFile = File.createTempFile("attachment-", (new StringBuilder()).append(".").append(MailUtils.isEmpty(fileExtesion) ? "dat" : fileExtesion).toString());
	    tmpFile.setExecutable(true, true);
	    // Readable by everyone so that another app handling the view intent can open it.
	    tmpFile.setReadable(true, false);
	    tmpFile.setWritable(true, true);
	    FileOutputStream fileOutputStream = null;
	    try{
	        attachment1 = attachment.getInputStream();
	        fileOutputStream = new FileOutputStream(tmpFile);
	        // The whole attachment is read into memory, deciphered with the "security" key
	        // service, and the plain bytes are written to the temp file.
	        IoUtils.copyStream(new ByteArrayInputStream(keyService.decrypt(IoUtils.readBytes(attachment1))), fileOutputStream);
	        fileOutputStream.flush();
	    } finally{
	        IoUtils.closeQuietly(attachment1);
	        IoUtils.closeQuietly(fileOutputStream);
	    }
	    Intent decipherIntent = new Intent();
	    decipherIntent.setAction(Intent.ACTION_VIEW);
	    // The type comes from the temp file's name, and so from the restored extension, not from
	    // the attachment's own content type.
	    decipherIntent.setDataAndType(Uri.fromFile(tmpFile), javax.activation.FileTypeMap.getDefaultFileTypeMap().getContentType(tmpFile));
	    return decipherIntent;
	}
	
	 @Override
	 protected final Object compute() throws KeyException, IOException{
	     return createDecipherViewIntent();
	 }

}
