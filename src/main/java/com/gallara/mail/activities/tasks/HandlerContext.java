/*
 * Immutable pair of an Android Handler and a Context, used as the holder given to SendMessageTask.
 */
package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

public final class HandlerContext {

    public final Handler handler;
    public final Context context;

    public HandlerContext(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }
}
