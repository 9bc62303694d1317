/*
 * Key role an InconsistentAddressException reports: encryption or signature.
 */
package com.gallara.mail.a.message;

public enum KeyUsage
{
    CIPHER,
    SIGNATURE
}
