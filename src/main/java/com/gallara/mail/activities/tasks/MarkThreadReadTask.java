/*
 * Marks as seen, in the "message" store, those messages of one thread whose flags are not yet
 * seen. It passes no handler to BackgroundTask and returns null, so it reports nothing back.
 */
package com.gallara.mail.activities.tasks;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MailMessage;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.message.MessageThread;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

final class MarkThreadReadTask extends BackgroundTask {
  /** Message thread. */
  private final MessageThread thread;

  /** Owning object. */
  final MessageActions owner;

  /**
   * Task constructor.
   *
   * @param o Owning object
   * @param f Message thread
   */
  MarkThreadReadTask(final MessageActions o, final MessageThread f) {
    super();
    owner = o;
    thread = f;
  }

  /**
   * @return Result object
   * @throws MessagingException On failure
   */
  @Override
  protected final Object compute() throws MessagingException {
    final MessageStore store = (MessageStore) ServiceRegistry.getService("message");

    final List<MailMessage> unseen = new ArrayList<MailMessage>();
    // For a thread of three messages with one unread, only that one goes into unseen.
    for (MailMessage m : (List<MailMessage>) thread.getMessages()) {
      if (!m.getFlags().isSeen()) {
        unseen.add(m);
      }
    }

    // When every message is already seen, the store is not called at all.
    if (!unseen.isEmpty()) {
      store.setSeen(unseen);
    }

    return null;
  }
}
