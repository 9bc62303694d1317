/*
 * Callback chained after a plain inbox load. On result it loads INBOX again with sync on and
 * refresh off, then chains BackgroundFetchCallback so the background fetcher runs after that
 * second load.
 */
package com.gallara.mail.activities.tasks;

import com.gallara.mail.util.SilentErrorCallback;

final class InboxLoadCallback extends SilentErrorCallback {

    final MailboxPresenter presenter;

    InboxLoadCallback(MailboxPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResult(Object result) {

        presenter.loadMailbox("INBOX", true, false,
                new BackgroundFetchCallback(presenter));
    }
}
