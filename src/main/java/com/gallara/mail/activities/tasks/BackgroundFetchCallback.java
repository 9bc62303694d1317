/*
 * Callback that runs the CronPool job "messages.background.fetcher" at once after a mailbox load
 * delivers its result. The result argument itself is ignored.
 */
package com.gallara.mail.activities.tasks;

import com.gallara.mail.core.tasks.CronPool;
import com.gallara.mail.util.SilentErrorCallback;

final class BackgroundFetchCallback extends SilentErrorCallback {

    final MailboxPresenter presenter;

    BackgroundFetchCallback(MailboxPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResult(Object x) {
        CronPool.getInstance().runNow("messages.background.fetcher");
    }
}
