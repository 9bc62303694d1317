package com.gallara.mail.account;

import com.gallara.mail.util.MailUtils;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * Represents an incoming server description (POP3 or IMAP).
 */
public final class IncomingServer extends ServerConfig {

    private Store store;

    public IncomingServer(final Protocol protocol) {
        super(protocol);
    }

    @Override
    protected final void onChanged() {
        // The store is closed and forgotten, so the next getStore opens it again with the current
        // settings.
        if (store != null) {
            MailUtils.closeService(store);
            store = null;
        }
    }

    public final Folder getFolder(final String folderName) throws MessagingException {
        return getStore().getFolder(folderName);
    }

    @Override
    protected final String getProtocolName() {
        // host must be set, or this throws; for imap.gmail.com, "imaps" becomes "gimaps".
        return host.equals("imap.gmail.com") ? ("g" + super.getProtocolName()) : super.getProtocolName();
    }

    public final synchronized Store getStore() throws MessagingException {
        if (store == null) {
            store = getSession().getStore();
        }
        // Reconnects a dropped store, using the session properties and authenticator.
        if (!store.isConnected()) {
            store.connect();
        }
        return store;
    }
}
