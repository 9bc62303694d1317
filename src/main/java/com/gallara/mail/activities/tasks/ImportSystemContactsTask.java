package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.ContactRepository;

final class ImportSystemContactsTask extends BackgroundTask {
  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task object.
   *
   * @param o Owning object
   * @param handler Parent handler
   */
  ImportSystemContactsTask(final AccountSetup o, final Handler handler) {
    super(handler, 3, 4);
    owner = o;
  }

  /**
   * @return Result object
   */
  @Override
  protected final Object compute() {
    final ContactRepository contacts =
        (ContactRepository) ServiceRegistry.getService("contact");

    return contacts.importFromSystem();
  }
}
