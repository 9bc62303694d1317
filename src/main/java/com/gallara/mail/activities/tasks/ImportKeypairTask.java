package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

final class ImportKeypairTask extends ProgressTask {
  /** User real name. */
  private final String name;

  private final String email;

  /** Passphrase. */
  private final String password;

  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task object.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param u User real name
   * @param m User email address
   * @param pwd User passphrase
   */
  ImportKeypairTask(final AccountSetup o, final Context context,
      final Handler handler, final String u, final String m,
      final String pwd) {
    super(context, handler, 7, 8);
    owner = o;
    name = u;
    email = m;
    password = pwd;
  }

  /**
   * @return Result object
   * @throws KeyException If generation fails
   */
  @Override
  protected final Object compute() throws KeyException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");

    final PgpKey generatedKey = engine.importKeyPair(name, email, password);
    owner.contact.setPgpKey(generatedKey);

    return generatedKey;
  }
}
