package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

import java.io.IOException;

public final class ExportKeypairTask extends ProgressTask {
  /** User passphrase. */
  private final String password;
  final ContextHandlerPair holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param context App context
   * @param handler Parent handler
   * @param p User password
   */
  public ExportKeypairTask(final ContextHandlerPair holder, final Context context, final Handler handler,
      final String p) {
    super(context, handler, 1, 2);
    this.holder=holder;
    password = p;
  }

  /**
   * @return Result object
   * @throws KeyException If export fails
   * @throws IOException If export fails
   */
  @Override
  protected final Object compute() throws KeyException, IOException {
    new KeyFileHelper();
    
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");
    final ContactRepository contactService =
        (ContactRepository) ServiceRegistry.getService("contact");

    final Contact owner = contactService.getOwner();
    engine.exportKeyPairFile(owner, KeyFileHelper.keyFileFor(owner.getEmail().toString()), password);

    return null;
  }
}
