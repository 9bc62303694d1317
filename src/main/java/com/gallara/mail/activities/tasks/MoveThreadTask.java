package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;
import com.gallara.mail.store.StorageException;

import java.io.IOException;

import javax.mail.MessagingException;

final class MoveThreadTask extends ProgressTask {
  /** Source message thread. */
  private final MessageThread source;

  /** Target folder name. */
  private final String folderName;

  /** Owning object. */
  final MessageActions owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param s Message thread to move
   * @param name Target folder name
   */
  MoveThreadTask(final MessageActions o, final Context context,
      final Handler handler, final MessageThread s, final String name) {
    super(context, handler, 7, 8);
    owner = o;
    source = s;
    folderName = name;
  }

  /**
   * {@inheritDoc}
   *
   * @return Result object
   * @throws StorageException If action fails
   * @throws IOException If action fails
   * @throws MessagingException If action fails
   */
  @Override
  protected final Object compute() throws StorageException, IOException, MessagingException {
    final MessageStore store = (MessageStore) ServiceRegistry.getService("message");
    store.moveMessagesTo(source.getMessages(), folderName);
    return null;
  }
}
