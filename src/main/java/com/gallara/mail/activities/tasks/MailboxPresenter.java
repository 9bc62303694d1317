package com.gallara.mail.activities.tasks;

import android.content.Context;
import android.os.Handler;

import com.gallara.mail.R;
import com.gallara.mail.async.ProgressTask;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.core.prefs.Preferences;
import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.util.Callback;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.io.IOException;

/**
 * Starts mailbox tasks. Remembers the last folder loaded so auto-fetch can reload it.
 */
public class MailboxPresenter {

    @SuppressWarnings("unused")
    static final String TAG = LogTags.tagFor(MailboxPresenter.class);

    final Handler handler;

    private final Context context;

    /**
     * The folder AutoFetchTask reloads: the last one passed to loadMailbox, or INBOX after the
     * first start's loads. While null, AutoFetchTask skips its run.
     */
    String folder;

    /**
     * Creates a presenter
     *
     * @param handler obtains messages telling the listener what has been done
     */
    public MailboxPresenter(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * Stops automatic fetching
     */
    public static void cancelAutoFetch() {
        // This name must match the one AutoFetchTask is created with.
        CronPool.getInstance().cancel("messages.auto.fetcher");
    }

    /**
     * Loads the inbox. On the first start the inbox and the Sent folder are synchronized.
     */
    public final void loadInitialMailbox() {

        Logger.logVerbose("Loading mailbox");

        Preferences preferences = (Preferences)
                ServiceRegistry.getService("preferences");

        // On first start both folders load with sync, but only INBOX also refreshes the store. The
        // flag is cleared as soon as the loads are started, not when they finish.
        if (preferences.getBoolean("first.start")) {

            loadMailbox("INBOX", true, true,
                    new BackgroundFetchCallback(this));
            loadMailbox("Sent", true, false,
                    new BackgroundFetchCallback(this));
            folder = "INBOX";
            try {
                preferences.setFalse("first.start");
                preferences.save();
            }
            catch (IOException e) {
                Logger.logError("Error saving preferences");
            }
        } else {
            // Later starts load INBOX without syncing. InboxLoadCallback then reloads it with
            // sync.
            loadMailbox("INBOX", false, false,
                    new InboxLoadCallback(this));
        }
    }

    /**
     * Fetches additional header information for the given folder.
     *
     * @param f the folder to fetch
     */
    public final void loadMoreHeaders(String f) {

        Logger.logVerbose("Loading more headers");
        LoadHeadersTask t = new LoadHeadersTask(this, handler, f);
        t.execute();
    }

    /**
     * Fetch the list of threads for the specified folder.
     * @param folderName             the folder to load
     * @param sync               synchronize if true
     * @param refresh            refresh the account and message store if true
     */
    public final void loadMailbox(String folderName,
                                  final boolean sync, final boolean refresh,
                                  Callback callback) {

        // The folder is recorded before the task runs, so auto-fetch targets it even if this load
        // fails.
        this.folder = folderName;
        Logger.logVerbose("loadMailbox folder=" + folderName);
        // The task takes (refresh, sync), the other way round.
        LoadThreadsTask t = new LoadThreadsTask(this, handler, refresh,
                sync, folderName, callback);
        t.execute();
    }

    /**
     * Handles message deletion.
     *
     * @param ids    the messages to delete
     * @param folder the folder containing messages
     */
    public final void deleteMessages(final long[] ids, String folder) {

        Logger.logVerbose("Deleting messages");
        ProgressTask task = new DeleteMessagesTask(this, context, handler, ids, folder);
        task.setMessageResId(R.string.email_delete_progress);
        task.execute();
    }

    /**
     * Moves messages to a new folder
     *
     * @param ids    the messages to move
     * @param from   the old folder name
     * @param target the new folder name
     */
    public final void moveMessages(long[] ids, String from, String target) {

        Logger.logVerbose("Moving messages to the new folder " + target);
        ProgressTask task = new MoveMessagesTask(this, context, handler, ids, from, target);
        task.setMessageResId(R.string.email_move_progress);
        task.execute();
    }

    /**
     * Schedules fetching new mail. Fetches the current folder.
     */
    public final void startAutoFetch() {

        // The task reloads the folder field on each run.
        CronPool.getInstance().schedule(new AutoFetchTask(this));
    }

} // end MailboxPresenter class
