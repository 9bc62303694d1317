package com.cynovia.process;

/**
 * How GpgEngine signs: ClearSign maps to --clearsign, DetachSign to -b and Sign to -s.
 */
public enum SignatureMode {
    ClearSign,
    DetachSign,
    Sign
}
