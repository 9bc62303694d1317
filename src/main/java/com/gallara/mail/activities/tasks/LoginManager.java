/*
 * Starts login off the calling thread. LoginTask checks the password with the "security" service,
 * sets a UI listener on the message pool and runs "sending.pool" at once.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

public class LoginManager {

    /** Log tag. */
   private static final String TAG = LogTags.tagFor(LoginManager.class);

  private Handler handler;
  /**
   * This field is package-private because LoginTask reads it and casts it to Activity.
   */
  Context context;

  public LoginManager(Handler handler,Context context) {
    this.handler = handler;
    this.context=context;
  }

  /**
   * Performs async login to the service.
   *
   * @param password User password
   */
  public final void login(final String password) {
    Logger.logVerbose("Login requested");

    new LoginTask(this, handler, password).execute();
  }
  
}
