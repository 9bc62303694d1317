/*
 * Bundles a Handler and a Context in public mutable fields. ClearDataTask takes one as its holder.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

public final class HandlerContextHolder {

  public Handler handler;
  public Context context;

  public HandlerContextHolder(Handler handler,Context context){
    this.handler=handler;
    this.context=context;
  }
}
