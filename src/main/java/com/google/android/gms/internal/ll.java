package com.google.android.gms.internal;

import android.util.Base64;

/**
 * Provides methods for encode base64.
 */
public final class ll {
    /**
     * Encode binary data into a base64 encoded string.
     *
     * @param binaryData byte array that should be base64 encoded.
     * @return a base64 encoded string.
     */
    public static String a(byte[] binaryData) {
        // A null input gives null back instead of throwing.
        if (binaryData == null) {
            return null;
        }
        // Flag 0 is Base64.DEFAULT: standard alphabet with padding, with line breaks inserted into
        // long output.
        return Base64.encodeToString(binaryData, 0);
    }

    // URL-safe alphabet without line wrapping
    public static String b(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        // Flags 10 are URL_SAFE (8) combined with NO_WRAP (2), with padding kept.
        return Base64.encodeToString(binaryData, 10);
    }
}
