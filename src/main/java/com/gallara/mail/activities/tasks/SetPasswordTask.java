package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.PasswordException;
import com.gallara.mail.core.keys.KeyService;
import com.gallara.mail.core.keys.KeyException;

public final class SetPasswordTask extends BackgroundTask {
  /** Current password. */
  private final String oldPassword;
  /** New password. */
  private final String newPassword;
  final HandlerWrapper holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param handler Parent handler
   * @param old Old password
   * @param pwd New password
   */
  public SetPasswordTask(final HandlerWrapper holder, final Handler handler,
      final String old, final String pwd) {
      super(handler, 1, 2);
    this.holder = holder;
    oldPassword = old;
    newPassword = pwd;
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

    engine.changePassword(oldPassword, newPassword);
    return null;
  }
}
