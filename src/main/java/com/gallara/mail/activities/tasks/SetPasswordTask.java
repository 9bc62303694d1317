package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

public final class SetPasswordTask extends BackgroundTask {
  /** User password. */
  private final String password;
  /** Current password. */
  private final String currentPassword;
  final HandlerWrapper holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param handler Parent handler
   * @param pwd New password
   * @param old Old password
   */
  public SetPasswordTask(final HandlerWrapper holder, final Handler handler,
      final String pwd, final String old) {
      super(handler, 1, 2);
    this.holder = holder;
    password = pwd;
    currentPassword = old;
  }

  /**
   * @return Result object
   * @throws PasswordException If changing the password fails
   * @throws KeyException If changing the password fails
   */
  @Override
  protected final Object compute() throws KeyException,
      PasswordException {
    final KeyService engine =
        (KeyService) ServiceRegistry
            .getService("security");

    engine.changePassword(password, currentPassword);
    return null;
  }
}
