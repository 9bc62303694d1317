/*
 * Shows the sending-error toast on the owner's activity; UiPoolListener posts one of these to the
 * UI thread for each dropped entry.
 */
package com.gallara.mail.a.f.pool;

import android.widget.Toast;

import com.gallara.mail.R;

final class SendErrorRunnable implements Runnable {
    final UiPoolListener owner;

    SendErrorRunnable(UiPoolListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Same text for any dropped entry.
        Toast.makeText(this.owner.activity, R.string.email_sending_error, Toast.LENGTH_LONG).show();
    }
}
