/*
 * Checked exception that carries the key usage concerned and the list of addresses, stored as
 * passed. Its message joins both, e.g. "Inconsistent addresses for CIPHER: [a@x]".
 */
package com.gallara.mail.a.message;

import java.util.List;

public final class InconsistentAddressException extends Exception
{
    private final KeyUsage kind;
    private final List addresses;

    public InconsistentAddressException(KeyUsage kind, List addresses)
    {
        super("Inconsistent addresses for " + kind + ": " + addresses);
        this.kind = kind;
        this.addresses = addresses;
    }

    public final KeyUsage getKind()
    {
        return kind;
    }

    public final List getAddresses()
    {
        return addresses;
    }
}
