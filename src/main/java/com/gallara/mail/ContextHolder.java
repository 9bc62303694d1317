package com.gallara.mail;

import android.content.Context;

/**
 * Holder class to provide a context to pass around.
 */
public final class ContextHolder {

    /**
     * This field is public and not final, so holders may replace the context after construction.
     */
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
