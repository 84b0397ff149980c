/*
 * Pairs a zip entry CRC with the expected hex MD5 used by ApkSignatureChecker.
 */
package com.dx.mobile.risk.core;

public class SignatureEntry {
    public int crc;
    public String digest;

    public SignatureEntry(int crc, String digest) {
        this.crc = crc;
        this.digest = digest;
    }
}
