package com.gallara.mail.account;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Password authenticator is used when the protocol requires
 * authentication like for SMTP authentication (ESMTP) or IMAP.
 */
public final class Credentials extends Authenticator {

    /**
     * JavaMail asks for this when a session needs to authenticate; the same object is returned
     * every time.
     */
    private final PasswordAuthentication credentials;

    public Credentials(final String username, final String password) {
        this.credentials = new PasswordAuthentication(username, password);
    }

    public final String getUsername() {
        return credentials.getUserName();
    }

    public final String getPassword() {
        return credentials.getPassword();
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        return credentials;
    }
}
