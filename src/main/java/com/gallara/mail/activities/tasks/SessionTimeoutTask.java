package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.prefs.Preferences;

import java.io.IOException;

public final class SessionTimeoutTask extends BackgroundTask {
  /** Timeout. */
  private final int timeout;
  final HandlerHolder holder;

  /**
   * Constructs the task.
   *
   * @param holder Owning object
   * @param handler Parent handler
   * @param to Session timeout
   */
  public SessionTimeoutTask(final HandlerHolder holder, final Handler handler,
      final int to) {
    super(handler, 1, 2);
    this.holder=holder;
    timeout = to;
  }

  /**
   * @return Result object
   * @throws IOException If saving fails
   */
  @Override
  protected final Object compute() throws IOException {
    final Preferences pref =
        (Preferences) ServiceRegistry.getService("preferences");

    pref.setInt("session.timeout", timeout);

    pref.save();

    return null;
  }
}
