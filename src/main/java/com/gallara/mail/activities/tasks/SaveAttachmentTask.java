package com.gallara.mail.activities.tasks;

import android.os.Environment;
import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.util.Logger;
import com.gallara.mail.files.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SaveAttachmentTask extends BackgroundTask {
  /** Message attachment. */
  private final Attachment attachment;

  /** Owning object. */
  final MessageActions owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param handler Parent handler
   * @param a Attachment
   */
  SaveAttachmentTask(final MessageActions o, final Handler handler,
      final Attachment a) {
    super(handler, 23, 24);
    owner = o;
    attachment = a;
  }

  /**
   * @return Result object
   * @throws IOException If write fails
   */
  private Void saveToDownloads() throws IOException {
    final File attachmentDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    attachmentDir.mkdirs();

    // Only the last path component of the attachment name is used, and an existing file keeps
    // its name
    final File dest = MessageActions.freeFile(attachmentDir, new File(attachment.getName()).getName());

    dest.setExecutable(true, true);
    dest.setReadable(true, false);
    dest.setWritable(true, true);

    OutputStream os = null;
    InputStream is = null;

    try {
      os = new FileOutputStream(dest);
      is = attachment.getInputStream();

      IoUtils.copyStream(is, os);

      os.flush();

      Logger.logVerbose("Attachment saved to " + dest.getPath());
    } finally {
      IoUtils.closeQuietly(os);
      IoUtils.closeQuietly(is);
    }

    MessageActions.registerDownload(owner, attachment.getName(),
        attachment.getContentType(), dest);

    return null;
  }

  /**
   * @return Result object
   * @throws IOException if I/O fails
   */
  @Override
  protected final Object compute() throws IOException {
    return saveToDownloads();
  }
}
