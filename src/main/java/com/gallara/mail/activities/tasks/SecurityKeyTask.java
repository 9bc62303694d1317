package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.KeyService;

/**
 * Imports a public key for an email address through the "security" service.
 */
public final class SecurityKeyTask  extends ProgressTask {

  private final String email;
  private final String passphrase;

  final ComponentContext holder;

  public SecurityKeyTask(ComponentContext holder, Context context, Handler handler, String email, String passphrase) {
    super(context, handler, 1, 2);

    this.holder = holder;
    this.email = email;
    this.passphrase = passphrase;
  }

  @Override
  protected final Object compute() throws KeyException {
    KeyService keys = (KeyService)
        ServiceRegistry.getService("security");
    // The import result becomes the task's result. A KeyException propagates out of compute.
    return keys.importPublicKey(email, passphrase);
  }
}
