package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.KeyFileHelper;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

import java.io.File;
import java.io.IOException;

public final class SaveKeystoreTask extends ProgressTask {
  /** User passphrase. */
  private final String password;
  final ContextHandlerHolder holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param context App context
   * @param handler Parent handler
   * @param p User password
   */
 public SaveKeystoreTask(final ContextHandlerHolder holder, final Context context, final Handler handler,
      final String p) {
    super(context, handler, 1, 2);
    this.holder = holder;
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

    engine.exportKeyFile(new File(KeyFileHelper.getDataDir(), "keystore.pgp"), password);

    return null;
  }
}
