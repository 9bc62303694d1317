package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.f.attachment.Attachment;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.util.Logger;
import com.gallara.mail.files.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DecryptAttachmentTask extends ProgressTask {
  /** Attachment to decrypt. */
  private final Attachment attachment;

  /** Owning object. */
  final MessageActions owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param a Encrypted attachment
   */
  DecryptAttachmentTask(final MessageActions o, final Context context,
      final Handler handler, final Attachment a) {
    super(context, handler, 27, 28);
    owner = o;
    attachment = a;
  }

  /**
   * @return Result object
   * @throws KeyException If decryption fails
   * @throws IOException If I/O fails
   */
  private Void decryptAndSave() throws KeyException, IOException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");
    final File attachmentDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    attachmentDir.mkdirs();

    String name = attachment.getName();
    if (name == null) {
      name = "attachment";
    }
    if (name.endsWith(".pgp") || name.endsWith(".asc")) {
      name = name.substring(0, name.length() - 4);
    }

    // Only the last path component of the attachment name is used, and an existing file keeps
    // its name
    final File dest = MessageActions.freeFile(attachmentDir, new File(name).getName());

    dest.setExecutable(true, true);
    dest.setReadable(true, false);
    dest.setWritable(true, true);

    OutputStream os = null;
    InputStream is = null;

    try {
      os = new FileOutputStream(dest);
      is = attachment.getInputStream();

      final byte[] bytes = IoUtils.readBytes(is);

      final byte[] decryptedBytes = engine.decrypt(bytes);
      IoUtils.copyStream(new ByteArrayInputStream(decryptedBytes), os);

      os.flush();

      Logger.logVerbose("Attachment saved to " + dest.getPath());
    } finally {
      IoUtils.closeQuietly(os);
      IoUtils.closeQuietly(is);
    }

    MessageActions.registerDownload(owner, name, javax.activation.FileTypeMap.getDefaultFileTypeMap().getContentType(dest), dest);

    return null;
  }

  /**
   * {@inheritDoc}
   *
   * @return Result object
   * @throws KeyException If import fails
   * @throws IOException If import fails
   */
  @Override
  protected final Object compute() throws KeyException, IOException {
    return decryptAndSave();
  }
}
