package com.gallara.mail;

import com.gallara.mail.util.Logger;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

    final MailApplication application;

    CrashHandler(final MailApplication application) {
        this.application = application;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        String tag = MailApplication.TAG;
        Logger.logTrace("An unexpected error occurred");
    }
}
