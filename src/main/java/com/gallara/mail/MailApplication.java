/*
 * Starts the app-wide services once at process start: a scheduled background fetcher, the service
 * registry, the default MIME type map for mail attachments and the crash handler.
 */
package com.gallara.mail;

import javax.activation.FileTypeMap;
import android.app.Application;

import com.gallara.mail.a.message.BackgroundFetcher;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.files.PropertiesMimeTypeMap;
import com.gallara.mail.util.LogTags;

public class MailApplication extends Application {
    static final String TAG = LogTags.tagFor(MailApplication.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // The cron pool is started here before ServiceRegistry.init, which reads it back through
        // CronPool.getInstance.
        CronPool.start().schedule(new BackgroundFetcher(this));
        ServiceRegistry.init(this);
        FileTypeMap.setDefaultFileTypeMap(new PropertiesMimeTypeMap(this));
        // Installed last, so the CrashHandler records whatever default handler exists at this
        // point as the one it forwards to.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
