/*
 * Background task behind MailboxPresenter.loadMailbox. It may refresh the "message" store and sync
 * the folder, then posts the ordered folder names (what 2) and the folder's unread count (what 11)
 * to the presenter's handler, and returns the folder's MessageSet. During a sync,
 * SyncProgressListener posts what 10 messages. deliverResult hands the set on and then fires the
 * optional callback. This is how InboxLoadCallback and BackgroundFetchCallback chain further
 * loads.
 */
package com.gallara.mail.activities.tasks;

import android.os.Handler;
import android.os.Message;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.account.AccountStore;
import com.gallara.mail.a.message.MessageSet;
import com.gallara.mail.a.message.MessageStore;
import com.gallara.mail.util.Callback;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;

import java.io.IOException;
import java.util.Set;

import javax.mail.MessagingException;

final class LoadThreadsTask extends BackgroundTask {

    /**
     * The constructor always sets this to true, so sync progress and the unread count are always
     * reported.
     */
    private final boolean reportCount;
    private final boolean refresh;
    private final boolean sync;
    private final String folder;
    private final Callback callback;

    final MailboxPresenter presenter;

    LoadThreadsTask(MailboxPresenter presenter, Handler handler,
                    boolean refresh, boolean sync, String folder, Callback callback) {

        super(handler, 1, 4);

        this.presenter = presenter;
        this.refresh = refresh;
        this.sync = sync;
        reportCount = true;
        this.folder = folder;
        this.callback = callback;
    }

    private MessageSet loadThreads() throws IOException, MessagingException {

        AccountStore accountStorage = (AccountStore)
                ServiceRegistry.getService("account");
        MessageStore messageStorage = (MessageStore)
                ServiceRegistry.getService("message");

        // refresh the account's folders before refreshing or syncing
        if (refresh || sync) {
            // With refresh true, refresh() runs twice, here and again below. With only sync true,
            // it runs once.
            messageStorage.refresh();
        }
        // refresh the message store
        if (refresh) {
            messageStorage.refresh();
        }
        // sync the folder, reporting progress
        if (sync) {
            // While the sync runs, each progress step reaches the handler through
            // SyncProgressListener.
            messageStorage.syncFolder(folder, new SyncProgressListener(this, reportCount));
        }

        Set<String> folders = messageStorage.getFolderNames();
        // The folder list is posted on every load, even when refresh and sync are both off.
        Message orderedFolders = presenter.handler.obtainMessage(2,
                MailUtils.orderFolders(folders));
        presenter.handler.sendMessage(orderedFolders);

        // report the unread count of the folder
        if (reportCount) {
            Message m = presenter.handler.obtainMessage(11,
                    Integer.valueOf(messageStorage.getUnreadCount(folder)));
            presenter.handler.sendMessage(m);
        }

        // The folder's set is read only after the refresh, sync and handler posts above have
        // completed.
        MessageSet threadSet = messageStorage.getFolder(folder);

        Logger.logVerbose("Threads to display: " + threadSet.size());
        return threadSet;
    }

    @Override
    protected final Object compute() throws IOException, MessagingException {
        return loadThreads();
    }

    @Override
    public final void deliverResult(Object arg) {
        // The cast requires compute's result to be a MessageSet. The callback runs only after the
        // base delivery and receives null, not the set.
        super.deliverResult((MessageSet) arg);
        if (callback != null) {
            callback.onResult(null);
        }
    }

} // end LoadThreadsTask class
