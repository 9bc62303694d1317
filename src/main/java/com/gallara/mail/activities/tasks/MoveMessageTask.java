package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.store.StorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

final class MoveMessageTask extends ProgressTask {
  /** Message to move. */
  private final MailMessage message;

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
   * @param s Message to move
   * @param name Target folder name
   */
  MoveMessageTask(final MessageActions o, final Context context,
      final Handler handler, final MailMessage s, final String name) {
    super(context, handler, 33, 34);
    owner = o;
    message = s;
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
    final List<MailMessage> msgList = new ArrayList<MailMessage>();
    msgList.add(message);
    final MessageStore store = (MessageStore) ServiceRegistry.getService("message");
    store.moveMessagesTo(msgList, folderName);
    return null;
  }
}
