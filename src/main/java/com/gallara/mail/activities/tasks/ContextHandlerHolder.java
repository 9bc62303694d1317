/*
 * Bundles a Context and a Handler in public mutable fields. SaveKeystoreTask takes one as its
 * holder.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

public final class ContextHandlerHolder {
  public Context context;
  public Handler handler;

  public ContextHandlerHolder(Context context, Handler handler){
    this.context=context;
    this.handler=handler;
  }
}
