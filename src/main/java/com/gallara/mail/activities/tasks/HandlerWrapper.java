/*
 * Wraps a Handler in a public field. SetPasswordTask takes one as its holder.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

public final class HandlerWrapper {

  public Handler handler;

  public HandlerWrapper(Handler handler){
    this.handler=handler;
  }
}
