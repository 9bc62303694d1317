package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

final class ImportKeypairTask extends ProgressTask {
  /** Key text. */
  private final String keyText;

  /** Password of the imported key. */
  private final String keyPassword;

  /** Passphrase. */
  private final String passphrase;

  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task object.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param u Key text
   * @param m Password of the imported key
   * @param pwd User passphrase
   */
  ImportKeypairTask(final AccountSetup o, final Context context,
      final Handler handler, final String u, final String m,
      final String pwd) {
    super(context, handler, 7, 8);
    owner = o;
    keyText = u;
    keyPassword = m;
    passphrase = pwd;
  }

  /**
   * @return Result object
   * @throws KeyException If generation fails
   */
  @Override
  protected final Object compute() throws KeyException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");

    final PgpKey generatedKey = engine.importKeyPair(keyText, keyPassword, passphrase);
    owner.contact.setPgpKey(generatedKey);

    return generatedKey;
  }
}
