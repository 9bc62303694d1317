package com.sun.a.a;

/**
 * One mime.types entry: a MIME type and one file extension it is known by.
 */
public final class f {

    private final String type;
    private final String extension;

    public f(final String type, final String extension) {
        this.type = type;
        this.extension = extension;
    }

    @Override
    public String toString() {
        return "MIMETypeEntry: " + type + ", " + extension;
    }
}
