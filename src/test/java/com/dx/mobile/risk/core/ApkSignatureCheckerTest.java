/*
 * Probes ApkSignatureChecker.isKnownPackage around its size window of 10240 to 102400 bytes. Files
 * one byte outside the window are rejected without being opened. Files at either bound are opened
 * as zips and fail. A real zip inside the window still returns false when its entry matches
 * nothing known.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipException;

import org.junit.Test;

public class ApkSignatureCheckerTest {

    /**
     * setLength gives the file an exact size, such as 10239, without writing any zip structure
     * into it.
     */
    private static File sized(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    @Test
    public void opensOnlyFilesBetween10And100KiB() throws Exception {
        File dir = Files.createTempDirectory("apks").toFile();
        assertFalse(ApkSignatureChecker.isKnownPackage(sized(dir, "small", 10239)));
        assertFalse(ApkSignatureChecker.isKnownPackage(sized(dir, "large", 102401)));
        // Both bounds fall inside the window, so 10240 and 102400 bytes are opened, and the open
        // throws ZipException because the file is no zip.
        assertThrows(ZipException.class, () -> ApkSignatureChecker.isKnownPackage(sized(dir, "low", 10240)));
        assertThrows(ZipException.class, () -> ApkSignatureChecker.isKnownPackage(sized(dir, "high", 102400)));
        // A zip in range whose dex entry matches no known CRC.
        byte[] padding = new byte[20000];
        // The fixed seed keeps the padding, and so the entry's CRC, the same on every run.
        new java.util.Random(1).nextBytes(padding);
        File apk = NativeLibLoaderTest.zip(dir, "app.apk", "Y2xhc3Nlcy5kZXg=", padding);
        assertFalse(ApkSignatureChecker.isKnownPackage(apk));
    }
}
