package com.gallara.mail.account;

/**
 * User account with incoming and outgoing servers.
 */
public final class Account {

    public IncomingServer incoming;
    public OutgoingServer outgoing;

    public final void setIncoming(final IncomingServer server) {
        // only POP3 and IMAP are supported
        if (server.protocol != Protocol.IMAP && server.protocol != Protocol.POP3) {
            throw new IllegalArgumentException("Incoming server must be IMAP or POP3, but found " + server.protocol);
        }
        // close config if exists
        if (this.incoming != null) {
            // The old server's open store or transport is closed before it is replaced.
            this.incoming.onChanged();
        }
        this.incoming = server;
    }

    public final void setOutgoing(final OutgoingServer server) {
        // close config if exists
        if (this.outgoing != null) {
            this.outgoing.onChanged();
        }
        this.outgoing = server;
    }
}
