package com.gallara.mail.account;

import com.gallara.mail.util.MailUtils;

import javax.mail.MessagingException;
import javax.mail.Transport;

/**
 * Represents a outgoing server description (SMTP).
 */
public final class OutgoingServer extends ServerConfig {

    private Transport transport;

    public OutgoingServer() {
        super(Protocol.SMTP);
    }

    @Override
    protected final void onChanged() {
        // The transport is closed and forgotten, so the next getTransport rebuilds it from the
        // current settings.
        if (transport != null) {
            MailUtils.closeService(transport);
            transport = null;
        }
    }

    public final synchronized Transport getTransport() throws MessagingException {
        if (transport == null) {
            transport = getSession().getTransport();
        }
        // Reconnects when the transport has dropped; without credentials it connects with a null
        // user and password.
        if (!transport.isConnected()) {
            Credentials cred = authenticator;
            if (cred != null) {
                transport.connect(host, port, cred.getUsername(), cred.getPassword());
            } else {
                transport.connect(host, port, null, null);
            }
        }
        return transport;
    }
}
