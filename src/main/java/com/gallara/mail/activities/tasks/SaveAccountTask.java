package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.util.Logger;

import java.io.IOException;

final class SaveAccountTask extends ProgressTask {
  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task object.
   *
   * @param o Owning object
   * @param context App context
   * @param hnd Parent handler
   */
  SaveAccountTask(final AccountSetup o, final Context context,
      final Handler hnd) {
    super(context, hnd, 1, 2);
    owner = o;
  }

  /**
   * @return Result object
   * @throws KeyException If configuration fails
   * @throws IOException If configuration fails
   */
  private Void saveAll() throws KeyException, IOException {
    try {
      final KeyService engine = (KeyService) ServiceRegistry.getService("security");
      engine.initialize(owner.password);
      Logger.logVerbose("Password saved");

      final AccountStore accountStore =
          (AccountStore) ServiceRegistry
              .getService("account");
      accountStore.save();
      Logger.logVerbose("Account saved");

      final ContactRepository contacts =
          (ContactRepository) ServiceRegistry
              .getService("contact");

      contacts.add(owner.contact);
      contacts.save();
      Logger.logVerbose("Contacts saved");

      return null;
    } catch (Exception e) {
      ServiceRegistry.reset(context);
      throw e;
    }
  }

  /**
   * @return Result object
   * @throws KeyException If configuration fails
   * @throws IOException If configuration fails
   */
  @Override
  protected final Object compute() throws KeyException, IOException {
    return saveAll();
  }

}
