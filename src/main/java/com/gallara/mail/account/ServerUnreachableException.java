/*
 * Signals that no socket to a configured server could be opened, with its host and port in the
 * message.
 */
package com.gallara.mail.account;

import java.io.IOException;

public final class ServerUnreachableException extends IOException {

    private final ServerConfig server;

    public ServerUnreachableException(ServerConfig server, Throwable e) {
        super("Server unreachable (" + server.host + ":" + server.port + ")", e);
        this.server = server;
    }
}
