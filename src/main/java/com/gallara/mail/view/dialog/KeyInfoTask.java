/*
 * Background task that fetches a contact's PgpKey in compute(). The codes 1 and 2 passed to
 * BackgroundTask match the message codes that EmailSecurityDialog.handleMessage handles: 1 fills
 * the key details and 2 dismisses the dialog.
 */
package com.gallara.mail.view.dialog;

import android.os.Handler;

import com.gallara.mail.async.BackgroundTask;
import com.gallara.mail.contacts.Contact;
import com.cynovia.process.PgpException;

final class KeyInfoTask extends BackgroundTask {

    private final Contact keyInfoSource;
    final EmailSecurityDialog dialog;

    KeyInfoTask(final EmailSecurityDialog dialog, final Handler callbackHandler,
            final Contact keyInfoSource) {
        super(callbackHandler, 1, 2);
        this.dialog = dialog;
        this.keyInfoSource = keyInfoSource;
    }

    @Override
    protected final Object compute() throws PgpException {
        return this.keyInfoSource.getPgpKey();
    }

}
