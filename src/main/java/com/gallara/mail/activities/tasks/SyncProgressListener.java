/*
 * Forwards sync progress to the presenter's handler as a message with what 10, with the progress
 * and total as its two int arguments.
 */
package com.gallara.mail.activities.tasks;

import android.os.Message;

import com.gallara.mail.util.ProgressListener;

final class SyncProgressListener implements ProgressListener {

    private final boolean reportProgress;

    final LoadThreadsTask task;

    SyncProgressListener(LoadThreadsTask task, boolean reportProgress) {

        this.task = task;
        this.reportProgress = reportProgress;
    }

    @Override
    public final void onProgress(int progress, int total) {
        // LoadThreadsTask always passes true here, so every progress call posts a message.
        if (reportProgress) {
            Message m = task.presenter.handler.obtainMessage(10, progress, total);
            task.presenter.handler.sendMessage(m);
        }
    }
}
