/*
 * Wraps a Handler in a public field. SessionTimeoutTask takes one as its holder.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

public final class HandlerHolder {

  public Handler handler;

  public HandlerHolder(Handler handler){
    this.handler=handler;
  }
}
