package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PgpKey;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

final class GenerateKeypairTask extends ProgressTask {
  /** Owning object. */
  final AccountSetup owner;

  /**
   * Constructs the task object.
   *
   * @param o Owning object
   * @param context App context
   * @param handler Parent handler
   */
  GenerateKeypairTask(final AccountSetup o, final Context context,
      final Handler handler) {
    super(context, handler, 5, 6);
    owner = o;
  }

  /**
   * @return Result object
   * @throws KeyException If generation fails
   */
  @Override
  protected final Object compute() throws KeyException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");

    final PgpKey generatedKey =
        engine.generateKeyPair(owner.name, owner.email, owner.comments,
            owner.expirationDate, owner.keyLength, owner.algorithm, owner.passphrase);

    owner.contact.setPgpKey(generatedKey);

    return generatedKey;
  }
}
