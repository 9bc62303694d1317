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
        // Standard alphabet with padding, with line breaks inserted into long output.
        return Base64.encodeToString(binaryData, Base64.DEFAULT);
    }

    // URL-safe alphabet without line wrapping
    public static String b(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        // Padding is kept.
        return Base64.encodeToString(binaryData, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
