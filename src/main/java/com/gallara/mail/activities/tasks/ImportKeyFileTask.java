package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

import java.io.File;

final class ImportKeyFileTask extends ProgressTask {
  /** Source file. */
  private final File encodedKey;

  /** Password of the imported key. */
  private final String keyPassword;

  /** User passphrase. */
  private final String passphrase;

  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   * @param file Key file
   * @param m Password of the imported key
   * @param pwd User passphrase
   */
  ImportKeyFileTask(final AccountSetup o, final Context context,
      final Handler handler, final File file, final String m,
      final String pwd) {
    super(context, handler, 7, 8);
    owner = o;
    encodedKey = file;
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

    final PgpKey generatedKey =
        engine.importKeyPairFile(encodedKey, keyPassword, passphrase);
    owner.contact.setPgpKey(generatedKey);

    return generatedKey;
  }
}
