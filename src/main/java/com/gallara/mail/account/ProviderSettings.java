/*
 * Built-in server presets keyed by the domain of an email address, from which ready incoming and
 * outgoing server configs are made using the address and a password. findByEmail returns null for
 * any domain not in the table.
 */
package com.gallara.mail.account;

import com.gallara.mail.contacts.EmailAddress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Provider settings is used to speed up configuration.
 */
public final class ProviderSettings implements Serializable {

    /**
     * The lookup is an exact string match on email.domain, so a subdomain or a differently written
     * domain finds no entry.
     */
    private static Map PROVIDERS = new HashMap();

    static {
        PROVIDERS.put("gmail.com", new ProviderSettings(
                "GMail",
                Protocol.IMAP,
                "imap.gmail.com", 993,
                "smtp.gmail.com", 465));
        PROVIDERS.put("yahoo.com", new ProviderSettings(
                "Yahoo!",
                Protocol.IMAP,
                "imap.mail.yahoo.com", 993,
                "smtp.mail.yahoo.fr", 465));
        PROVIDERS.put("outlook.com", new ProviderSettings(
                "Outlook",
                Protocol.POP3,
                "pop3.live.com", 995,
                "smtp.live.com", 587));
        PROVIDERS.put("live.com", new ProviderSettings(
                "Outlook",
                Protocol.POP3,
                "pop3.live.com", 995,
                "smtp.live.com", 587));
    }

    // General
    private String name;
    // SMTP OutgoingServer
    private String smtpHost;
    private int smtpPort;
    private boolean smtpSsl;
    // IncomingServer
    private Protocol protocol;
    private String incomingHost;
    private int incomingPort;
    private boolean incomingSsl;

    /**
     * Both SSL flags are always true; the constructor is private, so the entries in the static
     * block are the only instances.
     */
    private ProviderSettings(final String name, final Protocol protocol,
                             final String incomingHost, final int incomingPort,
                             final String smtpHost, final int smtpPort) {
        this.name = name;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpSsl = true;
        this.protocol = protocol;
        this.incomingHost = incomingHost;
        this.incomingPort = incomingPort;
        this.incomingSsl = true;
    }

    public static ProviderSettings findByEmail(final EmailAddress email) {
        return (ProviderSettings) PROVIDERS.get(email.domain);
    }

    /**
     * Each call builds a new server with new Credentials whose login is the address's toString();
     * the setters leave it without a session, so one is built on the first getSession.
     */
    public final IncomingServer createIncomingServer(final EmailAddress email, final String password) {
        final IncomingServer server = new IncomingServer(protocol);
        server.setHost(incomingHost);
        server.setPort(incomingPort);
        server.setSsl(incomingSsl);
        server.setAuthenticator(new Credentials(email.toString(), password));
        return server;
    }

    /**
     * The SMTP port comes from the preset as given, e.g. 465 for the first entry, and SSL is on
     * for every preset.
     */
    public final OutgoingServer createOutgoingServer(final EmailAddress email, final String password) {
        final OutgoingServer server = new OutgoingServer();
        server.setHost(smtpHost);
        server.setPort(smtpPort);
        server.setSsl(smtpSsl);
        server.setAuthenticator(new Credentials(email.toString(), password));
        return server;
    }

}
