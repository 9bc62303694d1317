/*
 * Unchecked wrapper for table load and commit failures, keeping the cause.
 */
package com.gallara.mail.store;

public final class StorageException extends RuntimeException {

    public StorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
