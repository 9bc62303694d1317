/*
 * Holds the host, port, SSL flag and credentials of one mail server and turns them into a cached
 * JavaMail Session, from which subclasses open and keep their store or transport. Each setter
 * clears the session before calling onChanged, so the next getSession rebuilds its properties from
 * the new values. testConnection only checks that a socket to host and port can be opened.
 */
package com.gallara.mail.account;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Session;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every setter drops the session and calls onChanged, so a subclass can drop a connection that was
 * built from the old values.
 */
public abstract class ServerConfig {

    public String host;
    public int port;
    public boolean ssl;
    public final Protocol protocol;
    public Credentials authenticator;

    private Session session;

    protected ServerConfig(Protocol protocol) {
        this.protocol = protocol;
        // The port starts at the plain default even if ssl is set later; setSsl does not touch the
        // port, so IMAP over SSL stays on 143 until setPort(993).
        this.port = protocol.getDefaultPort();
    }

    protected abstract void onChanged();

    public final void setPort(int port) {
        this.port = port;
        session = null;
        onChanged();
    }

    public final void setAuthenticator(Credentials authenticator) {
        this.authenticator = authenticator;
        session = null;
        onChanged();
    }

    public final void setHost(String host) {
        this.host = host;
        session = null;
        onChanged();
    }

    public final void setSsl(boolean ssl) {
        this.ssl = ssl;
        session = null;
        onChanged();
    }

    /**
     * Any failure such as an unknown host, a refused connection or the 10 second timeout becomes a
     * ServerUnreachableException naming host and port; the socket is closed in every case and no
     * protocol exchange takes place.
     */
    public final void testConnection() throws ServerUnreachableException {
        Socket socket = null;
        try {
            SocketFactory factory = ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
            socket = factory.createSocket();
            socket.connect(new InetSocketAddress(host, port), 10000 /* 10 secs */);
        } catch (ServerUnreachableException e) {
            // Passed on as is, so it is never wrapped in a second one.
            throw e;
        } catch (Exception e) {
            throw new ServerUnreachableException(this, e);
        } finally {
            // ignore exception that may be thrown when trying to close the socket
            if (socket != null) try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The session is created lazily on the first call and reused until a setter changes the
     * settings.
     */
    public final synchronized Session getSession() {
        if (session == null) {
            // Every key is built from this name, e.g. IMAP with SSL gives mail.imaps.host and
            // mail.imaps.port; IncomingServer prefixes g for one host, giving gimaps.
            String protocol = getProtocolName();
            Properties props = new Properties();
            props.setProperty("mail.store.protocol", protocol);
            props.setProperty("mail.transport.protocol", protocol);
            props.setProperty("mail." + protocol + ".host", host);
            props.setProperty("mail." + protocol + ".port", String.valueOf(port));

            // partial fetching in case of large mails
            props.setProperty("mail." + protocol + ".partialfetch", String.valueOf(true));
            // 128 * 1024 = 131072 bytes per partial fetch.
            props.setProperty("mail." + protocol + ".fetchsize", String.valueOf(128 * 1024 /* 128Kb */));

            props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(30000 /* 30 secs */));
            props.setProperty("mail." + protocol + ".timeout", String.valueOf(30000 /* 30 secs */));

            if (authenticator != null) {
                // Set only when credentials exist; the same authenticator is handed to
                // Session.getInstance, which asks it for the password.
                props.setProperty("mail." + protocol + ".auth", String.valueOf(true));
            }
            if (ssl) {
                props.setProperty("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.setProperty("mail." + protocol + ".socketFactory.fallback", String.valueOf(false));
            }

            // getInstance builds a separate session for these properties, not the shared default
            // one.
            session = Session.getInstance(props, authenticator);
        }
        return session;
    }

    protected String getProtocolName() {
        return ssl ? protocol.sslProtocolName : protocol.protocolName;
    }

    @Override
    protected void finalize() {
        // Lets a subclass close its open store or transport when the config is garbage-collected.
        onChanged();
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
