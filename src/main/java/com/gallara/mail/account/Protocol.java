/*
 * Lists the three mail protocols with their plain and SSL default ports and the JavaMail protocol
 * names that ServerConfig writes into session properties.
 */
package com.gallara.mail.account;

/**
 * Email server protocol POP3, IMAP, and SMTP.
 */
public enum Protocol {
    /**
     * ServerConfig picks the second name when ssl is set, so IMAP with SSL uses imaps and default
     * port 993.
     */
    IMAP(143, 993, "imap", "imaps"),
    POP3(110, 995, "pop3", "pop3s"),
    SMTP(25, 465, "smtp", "smtps");

    final String protocolName;
    final String sslProtocolName;
    private final int defaultPort;
    private final int defaultSslPort;

    Protocol(final int defaultPort, final int defaultSslPort, final String protocolName, final String sslProtocolName) {
        this.defaultPort = defaultPort;
        this.defaultSslPort = defaultSslPort;
        this.protocolName = protocolName;
        this.sslProtocolName = sslProtocolName;
    }

    public final int getDefaultPort() {
        return defaultPort;
    }

    public final int getDefaultSslPort() {
        return defaultSslPort;
    }
}
