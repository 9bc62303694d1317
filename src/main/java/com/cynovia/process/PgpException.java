package com.cynovia.process;

/**
 * Thrown when a gpg operation fails. It is unchecked, so code that declares nothing may still be
 * wrapped in a catch for it.
 */
public final class PgpException extends RuntimeException {

    public PgpException(final String message) {
        super(message);
    }

    public PgpException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
