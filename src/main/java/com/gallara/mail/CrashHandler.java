package com.gallara.mail;

import com.gallara.mail.util.Logger;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

    final MailApplication application;
    // the default handler before this one (on Android the one that ends the process)
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    CrashHandler(final MailApplication application) {
        this.application = application;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        Logger.logTrace("An unexpected error occurred");
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
