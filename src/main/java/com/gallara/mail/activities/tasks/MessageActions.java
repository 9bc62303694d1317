/*
 * Starts background work for the message viewer: each public method builds one task with this
 * object's context and handler and executes it at once. Tasks that show progress get a message
 * resource before they start. The static helpers manage the attachment prompt preference, pick a
 * file name that won't replace an existing one and register saved files with the system download
 * manager.
 */
package com.gallara.mail.activities.tasks;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.util.LogTags;

import java.io.File;
import java.io.IOException;

public class MessageActions {
	
	/**
	 * Shared by every task started here; each task is built with it.
	 */
	final Handler handler;
	final Context context;
	static final String TAG = LogTags.tagFor(MessageActions.class);
	
	public MessageActions(Context context, Handler handler){
		this.handler = handler;
		this.context = context;
	}
	
	/**
	 * Registers a saved file as a completed download with the system download manager.
	 */
	static void registerDownload(MessageActions actions, String title, String mimeType, File file) throws IOException{
		// DownloadManager.addCompletedDownload exists from API level 12 on, so older devices
		// simply skip the registration.
		if (Build.VERSION.SDK_INT >= 12){
			((DownloadManager) actions.context.getSystemService("download"))
					.addCompletedDownload(title, "" + actions.context.getText(R.string.app_name), true, mimeType,
							file.getCanonicalPath(), file.length(), true);
		}
	}
	
	/**
	 * The file of that name in dir or, when one exists already, the first free "name-1.ext",
	 * "name-2.ext"..., so that a saved attachment never replaces a file.
	 */
	static File freeFile(File dir, String name){
		File file = new File(dir, name);
		int dot = name.lastIndexOf('.');
		for (int i = 1; file.exists(); i++){
			// E.g. "notes.txt" yields "notes-1.txt", then "notes-2.txt"; a name whose only dot is
			// its first character, like ".rc", gets the number at the end: ".rc-1".
			file = new File(dir, dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i);
		}
		return file;
	}
	
	/**
	 * Clears temp files
	 */
	public final void clearTempFiles(){
		// The task runs on its own thread; the caller does not wait for the files to go.
		new ClearTempFilesTask(this).execute(new Void[0]);
	}
	
	/**
	 * Loads conversation thread
	 * @param threadId - thread ID
	 * @param emailFolder - email folder
	 */
	public final void loadThread(long threadId, String emailFolder){
		new LoadThreadTask(this, handler, threadId, emailFolder).execute();
	}
	
	/**
	 * Disable show attachment dialog
	 */
	public static void disableAttachmentDialog(){
		 // A failed save is ignored, so this method never throws and callers need no error
		 // handling.
		 try{
		       Preferences preferences = (Preferences) ServiceRegistry.getService("preferences");
		       preferences.setFalse("show.attachment.dialog");
		       preferences.save();
		 }catch(IOException e){
		       
		 }
	}
	
	/**
	 * Read by the open dialogs' callers to decide whether to ask before opening an attachment.
	 */
	public static boolean shouldShowAttachmentDialog(){
        return ((Preferences)ServiceRegistry.getService("preferences")).getBoolean("show.attachment.dialog");
    }

	
	public final void importKey(Attachment attachment){
		// Each progress task gets its message resource before execute, since the display is set up
		// when the task starts.
		ProgressTask asynctask = new ImportContactTask(this, context, handler, attachment);
		asynctask.setMessageResId(R.string.email_attachment_import_key_progress);
		asynctask.execute();
	}
	
	public final void verifySignature(Attachment attachment1, Attachment attachment2){
		ProgressTask asynctask = new VerifyContentsTask(this, context, handler, attachment1, attachment2);
		asynctask.setMessageResId(R.string.email_attachment_verify_signature_progress);
		asynctask.execute();
	}
	
	public final void deleteMessage(MailMessage emailMessage){
		ProgressTask asynctask = new DeleteMessageTask(this, context, handler, emailMessage);
		asynctask.setMessageResId(R.string.email_delete_progress);
		asynctask.execute();
	}
	
	public final void moveMessage(MailMessage emailMessage, String folder){
		ProgressTask asynctask  = new MoveMessageTask(this, context, handler, emailMessage, folder);
		asynctask.setMessageResId(R.string.email_move_progress);
		asynctask.execute();
	}
	
	public final void deleteThread(MessageThread thread){
		ProgressTask asynctask = new DeleteThreadTask(this, context, handler, thread);
		asynctask.setMessageResId(R.string.email_delete_progress);
		asynctask.execute();
	}
	
	public final void moveThread(MessageThread thread, String folder){
		ProgressTask asynctask = new MoveThreadTask(this, context, handler, thread, folder);
		asynctask.setMessageResId(R.string.email_move_progress);
		asynctask.execute();
	}
	
	public final void markThreadRead(MessageThread thread){
		new MarkThreadReadTask(this, thread).execute();
	}
	
	public final void saveAttachment(Attachment attachment){	
		 // Unlike the progress tasks, this one is built without the context and gets no progress
		 // message.
		 new SaveAttachmentTask(this, handler, attachment).execute();
	}
	
	public final void decipherAndSave(Attachment attachment){
		ProgressTask asynctask = new DecryptAttachmentTask(this, context, handler, attachment);
		asynctask.setMessageResId(R.string.email_attachment_decipher_save_progress);
		asynctask.execute();
	}
	
	public final void openAttachment(Attachment attachment){
		new CreateViewIntentTask(this, handler, attachment).execute();
	}
	
	public final void decipherAndOpen(Attachment attachment){
		ProgressTask asynctask = new DecipherViewIntentTask(this, context, handler, attachment);
		asynctask.setMessageResId(R.string.email_attachment_decipher_open_progress);
		asynctask.execute();
	}
	
	public final void verifyAttachment(Attachment attachment){
		ProgressTask asynctask = new VerifySignedAttachmentTask(this, context, handler, attachment);
		asynctask.setMessageResId(R.string.email_attachment_verify_signature_progress);
		asynctask.execute();
	}
}
