/*
 * Scheduled job that runs under CronPool with the name "messages.auto.fetcher", the same name
 * MailboxPresenter cancels. Each run reloads the presenter's current folder.
 */
package com.gallara.mail.activities.tasks;

import java.util.concurrent.TimeUnit;

import com.gallara.mail.core.tasks.CronTask;

final class AutoFetchTask extends CronTask {

    final MailboxPresenter presenter;

    public AutoFetchTask(MailboxPresenter presenter) {
        super(TimeUnit.MINUTES, "messages.auto.fetcher");
        this.presenter = presenter;
    }

    @Override
    public final void execute() {
        // The folder field stays null until a load sets it, and until then a run does nothing.
        if (presenter.folder != null) {
            // Both sync and refresh are true, so each run refreshes the store and also syncs the
            // folder.
            presenter.loadMailbox(presenter.folder, true, true, null);
        }
    }
}
