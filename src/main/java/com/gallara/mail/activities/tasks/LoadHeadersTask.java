/*
 * Background task that asks the "message" store to fetch missing headers for one folder, passing
 * 25, and returns the folder's MessageSet only when something was fetched.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.a.message.MessageStore;

import java.io.IOException;

import javax.mail.MessagingException;

final class LoadHeadersTask extends BackgroundTask {

    final MailboxPresenter presenter;
    private final String folder;

    LoadHeadersTask(MailboxPresenter presenter, Handler handler, String folder) {
        super(handler, 1, 4);
        this.presenter = presenter;
        this.folder = folder;
    }

    @Override
    protected final Object compute() throws IOException, MessagingException {
        MessageStore service = (MessageStore)
                ServiceRegistry.getService("message");
        int fetchedCount = service.fetchMissingHeaders(folder, 25);
        // A fetched count of 0 gives null and skips reloading the folder. Any other count, such as
        // 12, returns the set from getFolder.
        return (fetchedCount == 0) ? null : service.getFolder(folder);
    }
}
