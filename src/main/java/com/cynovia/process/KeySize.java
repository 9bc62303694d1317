package com.cynovia.process;

/**
 * Key and subkey length in bits. The names are "s" followed by the length, so valueOf("s" + bits)
 * finds them.
 */
public enum KeySize {
    s1024,
    s2048,
    s4096
}
