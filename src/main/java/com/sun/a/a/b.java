package com.sun.a.a;

/**
 * Debug log of the mime.types reader, on when the system property "javax.activation.debug" is
 * "true".
 */
final class b {

    private static final boolean DEBUG = Boolean.getBoolean("javax.activation.debug");

    private b() {
    }

    /** Whether messages are logged. */
    static boolean a() {
        return DEBUG;
    }

    static void a(final String message) {
        System.err.println(message);
    }
}
