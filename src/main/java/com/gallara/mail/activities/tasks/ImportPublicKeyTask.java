/*
 * compute passes the stored key text and password to the "security" KeyService in one call, and
 * the return value of that import becomes the task's result. A KeyException from the import leaves
 * compute unchanged. The holder, context and handler only reach the constructor and the
 * ProgressTask base.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.keys.KeyException;
import com.gallara.mail.core.keys.KeyService;

/**
 * Imports a public key from its text, with an optional password, through the "security" service.
 */
public final class ImportPublicKeyTask  extends ProgressTask {

  private final String keyText;
  private final String password;

  final ComponentContext holder;

  public ImportPublicKeyTask(ComponentContext holder, Context context, Handler handler, String keyText, String password) {
    super(context, handler, 1, 2);

    this.holder = holder;
    this.keyText = keyText;
    this.password = password;
  }

  @Override
  protected final Object compute() throws KeyException {
    KeyService keys = (KeyService)
        ServiceRegistry.getService("security");
    return keys.importPublicKey(keyText, password);
  }
}
