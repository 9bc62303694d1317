package com.cynovia.process;

/**
 * Key pair algorithm as GpgEngine generates and lists it. The name is written into key listings
 * and read back with valueOf, so it must not be overridden by toString.
 */
public enum KeyAlgorithm {
    Unknown,
    DsaElgamal,
    DsaSignOnly,
    RsaSignonly
}
