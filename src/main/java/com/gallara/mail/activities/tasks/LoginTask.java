package com.gallara.mail.activities.tasks;

import android.app.Activity;
import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.a.f.pool.UiPoolListener;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

final class LoginTask extends BackgroundTask {
  /** Configured password. */
  private final String password;

  /** Owning object. */
  final LoginManager owner;

  /**
   * Constructs the task.
   *
   * @param o Owning object
   * @param handler Parent handler
   * @param pwd Password
   */
  LoginTask(final LoginManager o, final Handler handler,
      final String pwd) {
    super(handler, 1, 2);
    owner = o;
    password = pwd;
  }

  /**
   * @return Result object
   * @throws KeyException If logging in fails
   * @throws PasswordException If logging in fails
   */
  @Override
  protected final Object compute() throws KeyException,
      PasswordException {
    final KeyService engine =
        (KeyService) ServiceRegistry
            .getService("security");

    engine.login(password);

    final MessageStore store =
        (MessageStore) ServiceRegistry.getService("message");
    store.getPool().setListener(
        new UiPoolListener(
            (Activity)owner.context));

    CronPool.getInstance().runNow("sending.pool");

    return null;
  }
}
