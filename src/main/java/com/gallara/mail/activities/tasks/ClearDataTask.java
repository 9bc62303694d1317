package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.files.FileUtils;

public final class ClearDataTask extends ProgressTask {
  /** User passphrase. */
  private final String password;
  final HandlerContextHolder holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param context App context
   * @param handler Parent handler
   * @param p User password
   */
 public ClearDataTask(final HandlerContextHolder holder, final Context context, final Handler handler,
      final String p) {
    super(context, handler, 1, 2);
    this.holder = holder;
    password = p;
  }

  /**
   * @return Result object
   * @throws KeyException If the password check fails
   * @throws PasswordException If the password is wrong
   */
  @Override
  protected final Object compute() throws KeyException, PasswordException {
    final KeyService engine = (KeyService) ServiceRegistry.getService("security");

    engine.checkPassword(password);

    FileUtils.deleteRecursively(context.getDir("db", Context.MODE_PRIVATE));
    FileUtils.deleteRecursively(context.getDir("messages", Context.MODE_PRIVATE));
    FileUtils.deleteRecursively(context.getDir("pool", Context.MODE_PRIVATE));

    FileUtils.deleteRecursively(context.getFilesDir());

    ServiceRegistry.reset(context);

    return null;
  }
}
