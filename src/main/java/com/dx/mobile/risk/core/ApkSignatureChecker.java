/*
 * Decides whether an APK file carries one of a fixed set of known entries. A size-bounded file is
 * opened as a zip and one named entry is looked up. The entry's stored CRC picks candidate records
 * from the static signatures list, and each candidate's expected hex MD5 is compared with an
 * Md5Digest of the entry's bytes. The list is built once in the static initializer from one shared
 * encoded constant, so class initialization fills it before isKnownPackage can run.
 * PackageScanTask drives this check across installed packages.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkSignatureChecker {
    /**
     * Public and mutable, so any change to it alters what isKnownPackage accepts. Records are
     * tried in list order, and one CRC and digest pair is added twice.
     */
    public static List<SignatureEntry> signatures;
    private static final String ENCODED_SIGNATURES = "QTQzNEY1QjU2NzIyN0VCQjZGMzk3MEI1MzNFQTc4RkU=~NzA1MjYwMDY2QTM5NTlGMzMyMUYxRjg4Qzc4OTEyMzE=~NkZDQzBGMDg1RDA3RDlGNjM2REFDMkNBMzgwNDRDNjE=~RTRENTRBQ0YwQzFGNjRDNUExMUI2NjE3NTlERjExOTQ=~RkYzMzhEOUY5OTkxNTgxMTBGNDU3MTg4QTBDRDA1N0I=~N0I2MzZCODg4MENFRTg2MkVDNjhEQjg5MTczNkNGRjE=~NjcyRkU4QTY5MEE2NzI2Mjc0RjZENkFGM0IzRTg0Nzc=~MzhBQTJBREEwQkNBNDgxNTQwNkI2QThGQTc3NDI3Q0I=~OTRDODcxMTJGNkM1MUIzOEVEMzg2MzA5MEE0RDJFODY=~NkYzOTU1MDIxQTU3QTIyOEEzQkJGNUZGNTE2RTVCMEU=~NkM1RTMyNUVBNjdFNTkyODRCNUQwOTE5OUQ4Q0NGRjg=~M0I3MzNGMEJBOTc1NzE4NEE2MTZFNkYxNTY4RDI1MjM=~OUM5MUIyNUIxMzcwM0M0REI1NzRFMTlBQTA4Rjg4NTc=~QzQ4MjcyOTVBN0QzOTY5ODYwNjk0MERBMDgyNDcyNDU=~QzczMEU3RTlENjA2MzJGOTUxQjUzMTQyOTBBRkZFRUE=~QzIxREY1M0ZEMjM1MEQxOURFQTAzOUIxRUZFMjZEQUE=~Y2xhc3Nlcy5kZXg=~";

    // Known entry CRCs with the hex MD5 expected for that entry.
    static {
        signatures = new ArrayList<>();
        // Each record pairs a CRC literal with a string decoded from ENCODED_SIGNATURES. The
        // second argument, the constant path's length XORed with a per-record constant, selects
        // what is decoded, and isKnownPackage uses the same scheme to get the entry name.
        signatures.add(new SignatureEntry(290229716, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x260).toString()));
        signatures.add(new SignatureEntry(736473481, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x17e).toString()));
        signatures.add(new SignatureEntry(-2015207750, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x16).toString()));
        signatures.add(new SignatureEntry(1228936444, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x2b5).toString()));
        signatures.add(new SignatureEntry(1541537644, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x1f9).toString()));
        signatures.add(new SignatureEntry(-696269924, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0xf7).toString()));
        signatures.add(new SignatureEntry(205737735, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x4c).toString()));
        signatures.add(new SignatureEntry(-2142773449, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x3b).toString()));
        signatures.add(new SignatureEntry(-137042922, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x20a).toString()));
        signatures.add(new SignatureEntry(1089514251, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x183).toString()));
        signatures.add(new SignatureEntry(-1894885758, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x91).toString()));
        signatures.add(new SignatureEntry(1341704396, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x1d4).toString()));
        signatures.add(new SignatureEntry(-720384037, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x12d).toString()));
        signatures.add(new SignatureEntry(-2095266636, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0xa2).toString()));
        signatures.add(new SignatureEntry(-1986761981, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x118).toString()));
        signatures.add(new SignatureEntry(736473481, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x17e).toString()));
        signatures.add(new SignatureEntry(993117216, StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x25f).toString()));
    }

    public static boolean isKnownPackage(File file) throws IOException {
        // Files outside 10,240 to 102,400 bytes are rejected before any zip parsing, so a 5 MB APK
        // returns false without being opened. A missing file reports length 0 and also returns
        // false.
        if (file.length() < 10240 || file.length() > 102400) {
            return false;
        }
        // A file that is not a valid zip makes this constructor throw, and since that happens
        // outside the try, the IOException reaches the caller.
        ZipFile zipFile = new ZipFile(file);
        boolean contains = false;
        try {
            ZipEntry entry = zipFile.getEntry(StringDecoder.decode(ENCODED_SIGNATURES, "com/dx/mobile/risk/a/q".length() ^ 0x2c6).toString());
            // A missing entry yields false. An entry whose declared uncompressed size exceeds
            // 5,242,880 bytes is skipped, while an unknown size of -1 passes this test.
            if (entry != null && entry.getSize() <= 5242880) {
                // getCrc returns a long from 0 to 2^32-1, or -1 if unknown. Narrowing to int keeps
                // the low 32 bits, which is why stored CRCs can be negative: a CRC of
                // 2,279,759,546 becomes -2,015,207,750.
                int crc = (int) entry.getCrc();
                Iterator<SignatureEntry> iterator = signatures.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        SignatureEntry next = iterator.next();
                        // Only a CRC hit leads to hashing, so the cheap header value filters
                        // candidates. A CRC match without a digest match falls through, and the
                        // scan continues with later records.
                        if (next.crc == crc) {
                            InputStream inputStream = zipFile.getInputStream(entry);
                            try {
                                Md5Digest md5Digest = new Md5Digest();
                                // The entry is fed in reads of up to 1,024 bytes. Md5Digest
                                // buffers any partial 64-byte block between calls, so read sizes
                                // need not be multiples of 64.
                                byte[] chunk = new byte[1024];
                                int read = inputStream.read(chunk, 0, 1024);
                                while (read > -1) {
                                    md5Digest.update(ByteBuffer.wrap(chunk, 0, read));
                                    read = inputStream.read(chunk, 0, 1024);
                                }
                                byte[] digest = md5Digest.digest();
                                inputStream.close();
                                String hex = next.digest;
                                int length = hex.length();
                                // Converts the expected hex to bytes, two characters per byte. For
                                // example, "A4" gives (10<<4)+4 = 164, stored as byte -92. A
                                // 32-character string yields the 16 bytes an MD5 produces, and an
                                // odd-length string makes charAt(i+1) throw.
                                byte[] expected = new byte[length / 2];
                                for (int i = 0; i < length; i += 2) {
                                    expected[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
                                }
                                if (Arrays.equals(expected, digest)) {
                                    contains = true;
                                    // Stops at the first full match, so later records are not
                                    // checked.
                                    break;
                                }
                            } catch (Throwable error) {
                                // On any failure the stream is closed, with close errors attached
                                // as suppressed, and the original error is rethrown to the caller.
                                // The zip itself is still closed by the outer finally.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Throwable closeError) {
                                        error.addSuppressed(closeError);
                                    }
                                }
                                throw error;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            return contains;
        } finally {
            // Runs on every path, including exceptions thrown while hashing.
            zipFile.close();
        }
    }
}
