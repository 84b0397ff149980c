/*
 * Loads a named native library for an Android app, falling back from the platform loader to copies
 * pulled out of zip archives. loadLibrary drives the attempts. extractLibFromApk and
 * extractLibFromFile each build an entry path and hand off to extractLibFromZips, which caches the
 * entry under the app's data directory, names the copy by a hash of the entry's metadata and
 * deletes older copies. detectElfAbi and getSupportedAbis supply ABI names, which addAbiCandidate
 * puts into an ordered list without duplicates. Every literal comes from ENCODED_STRINGS through
 * StringDecoder.decode.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    /**
     * Each use passes this table and an int, built as a fixed string length XOR a literal, to
     * StringDecoder.decode; editing the table or any literal can change every message, path and
     * format in this class.
     */
    private static final java.lang.String ENCODED_STRINGS = "bGli~JXMhL2xpYi9hcm02NC12OGEvbGliJXMuc28=~LnNv~RFhSaXNr~ZmFpbCB0byBleHRyYWN0IG00~YXJtZWFiaQ==~Y29udGV4dCBpcyBudWxs~bGliJXMuc28=~eDg2XzY0~ZmFpbCBsb2FkIA==~YXJtZWFiaS12N2E=~L3Byb2Mvc2VsZi9leGU=~Xw==~bTI=~bTQ=~VVRGLTg=~dG1wX3Jpc2s=~IS8=~Lw==~JXNISEhIJTA4eCUwOHglMDh4~SDE3NDY2OTUxNTAzNTEtMzIxMjQ2MDcyMjQ1ODc0NTI2~cg==~Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt~Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv~eDg2~bGliL2FybTY0LXY4YS9saWIlcy5zbw==~bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg~bGliLyVzL2xpYiVzLnNv~YXJtNjQtdjhh~";

    /**
     * Tries, in order: System.loadLibrary when the library file exists and is not a zip, then
     * extraction from that file, then the copy extracted per candidate ABI from the installed
     * APKs. It returns on the first success and otherwise throws.
     */
    public static void loadLibrary(Context context, String libName) throws LinkageError {
        // Keeps the error from System.loadLibrary so that the final throw reports it instead of a
        // bare UnsatisfiedLinkError.
        LinkageError linkError = null;

        java.lang.String abi;
        // A null context fails at once, because every later path reads its ApplicationInfo.
        if (context == null) {
            throw new UnsatisfiedLinkError(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x48).toString());
        }
        // A libName containing a decoded substring is rejected with its name appended to the
        // message; a null libName throws NullPointerException here.
        if (libName.contains(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xfc).toString()))
            throw new UnsatisfiedLinkError(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x1a8).toString() + libName);

        // The first guess is a file in nativeLibraryDir, named by formatting libName into a
        // decoded pattern.
        File libFile = new File(context.getApplicationInfo().nativeLibraryDir, String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x65).toString(), libName));
        if (!libFile.exists()) {
            try {
                ClassLoader classLoader = NativeLibLoader.class.getClassLoader();
                // The cast assumes a BaseDexClassLoader; any exception, a failed cast included,
                // leaves libFile at the first guess.
                java.lang.String libPath = ((BaseDexClassLoader)classLoader).findLibrary(libName);
                // A found path is adopted only if it lacks a decoded substring; a null path keeps
                // the first guess.
                if (libPath != null && !libPath.contains(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xf3).toString()))
                    libFile = new File(libPath);
            } catch (Exception exception) {}
        }
        // Captured once, this flag decides both the direct load and whether the code below
        // extracts from the file itself or scans the installed APKs.
        boolean exists = libFile.exists();
        if (exists) {
            boolean isZip = false;
            // Reads the first four bytes as a little-endian int; a short read or an I/O error
            // leaves isZip false, so the file still goes to System.loadLibrary.
            try (FileInputStream fileInputStream = new FileInputStream(libFile)) {
                byte[] header = new byte[4];
                fileInputStream.read(header);
                int magic = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // 0x04034b50: zip local file header signature
                if (magic == ZipEntry.LOCSIG)
                    isZip = true;
            } catch (Throwable ignored) {}
            // Only a file that is not a zip goes to the platform loader; its failure is kept and
            // control falls through to extraction.
            if (!isZip) {
                try {
                    System.loadLibrary(libName);
                    return;
                } catch (LinkageError linkageError) {
                    linkError = linkageError;
                }
            }
        }
        // An existing file, zip or not, is treated as the source archive; a LinkageError from that
        // attempt is dropped, so the stored error or a generic one is thrown at the end.
        if (exists) {
            try {
                loadExtractedLibrary(context, libName, libFile, null);
                return;
            } catch (LinkageError linkageError) {}
        } else {
            // With no file found, an ordered ABI list is built, the detected ABI first and then
            // the device's supported ABIs, and extraction from the installed APKs is tried for
            // each.
            ArrayList<java.lang.String> abiList = new ArrayList<>();
            try {
                abi = detectElfAbi();
            } catch (Exception exception) {
                abi = null;
            }
            // When detection throws or returns null, an error is logged and a fixed decoded ABI
            // name is used instead.
            if (abi == null) {
                android.util.Log.e(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x39).toString(), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x12c).toString());
                abi = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x8c).toString();
            }
            addAbiCandidate(abiList, abi);
            for (java.lang.String supportedAbi : getSupportedAbis())
                addAbiCandidate(abiList, supportedAbi);
            // A null or missing extraction, or a failed System.load, moves on to the next
            // candidate; an exception from extraction is logged and also moves on.
            for (java.lang.String candidateAbi : abiList) {
                try {
                    File extracted = extractLibFromApk(context, libName, candidateAbi);
                    if (extracted == null || !extracted.exists())
                        continue;
                    try {
                        System.load(extracted.getAbsolutePath());
                        return;
                    } catch (LinkageError linkageError) {
                        continue;
                    }
                } catch (Exception exception) {
                    android.util.Log.e(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x39).toString(), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x9f).toString(), exception);
                }
            }
        }
        // Reached only after every attempt fails; the error from System.loadLibrary wins over one
        // built from the bare name.
        throw linkError != null ? linkError : new UnsatisfiedLinkError(libName);
    }

    /**
     * Searches the base APK first and then, on API 21+, each split APK for an entry path formatted
     * from abi and then libName; the first archive holding it supplies the file, and null means
     * none did.
     */
    public static File extractLibFromApk(Context context, String libName, String abi) throws IOException {
        String[] splitSourceDirs;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        java.lang.String dataDir = applicationInfo.dataDir;
        ArrayList<File> list = new ArrayList<>();
        list.add(new File(applicationInfo.sourceDir));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && (splitSourceDirs = applicationInfo.splitSourceDirs) != null)
            for (java.lang.String splitDir : splitSourceDirs)
                list.add(new File(splitDir));
        // Cached copies go under dataDir with a decoded prefix and are keyed by abi and libName as
        // well as by the entry hash.
        return extractLibFromZips(list, String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x1c9).toString(), abi, libName), new File(dataDir), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd3).toString(), abi, libName);
    }

    /**
     * On API 23+ the library is first loaded by a path built from libFile, and only on failure is
     * it extracted. A LinkageError from the extracted copy propagates. A missing entry throws
     * UnsatisfiedLinkError, and so does any other exception once it is logged.
     */
    public static void loadExtractedLibrary(Context context, String libName, File libFile, String abi) throws LinkageError {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The format takes the archive's absolute path first and libName second.
            java.lang.String path = String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x13).toString(), libFile.getAbsolutePath(), libName);
            try {
                System.load(path);
                return;
            } catch (LinkageError linkageError) {}
        }
        try {
            // abi is passed unchanged to the cache naming; loadLibrary passes null here.
            File file = extractLibFromFile(context, libFile, libName, abi);
            // A null result means the entry was not found, so nothing was loaded.
            if (file == null)
                throw new UnsatisfiedLinkError(libName);
            System.load(file.getAbsolutePath());
            return;
        } catch (Exception exception) {
            android.util.Log.w(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x39).toString(), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x2e).toString(), exception);
            throw new UnsatisfiedLinkError(libName);
        } catch (LinkageError linkageError) {
            throw linkageError;
        }
    }

    /**
     * Treats libFile itself as the only archive and looks for an entry named from libName alone,
     * without the ABI, caching it under a second decoded prefix.
     */
    public static File extractLibFromFile(Context context, File libFile, String libName, String abi) throws IOException {
        java.lang.String dataDir = context.getApplicationInfo().dataDir;
        List<File> list = Arrays.asList(new File[] { libFile });
        java.lang.String entryName = String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x18b).toString(), libName);
        java.lang.String cachePrefix = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xdc).toString();
        return extractLibFromZips(list, entryName, new File(dataDir), cachePrefix, abi, libName);
    }

    /**
     * The name from literal 0x47 is mapped to the name from literal 0x8c; whenever the latter is
     * newly added, the former follows it. Example: starting empty, adding the 0x47 name gives both
     * names in the order 0x8c then 0x47, adding the 0x8c name next changes nothing, and a third
     * name is appended after them.
     */
    public static void addAbiCandidate(List<java.lang.String> candidates, java.lang.String abi) {
        java.lang.String str = abi;
        if (abi.equals(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x47).toString()))
            str = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x8c).toString();
        if (!candidates.contains(str)) {
            candidates.add(str);
            if (str.equals(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x8c).toString()))
                candidates.add(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x47).toString());
        }
    }

    /**
     * Returns the cached copy from the first archive that holds entryName, extracting it when
     * needed, or null when none does; an archive that ZipFile cannot open throws at once and stops
     * the search.
     */
    public static File extractLibFromZips(List<File> files, java.lang.String entryName, File baseDir, java.lang.String cachePrefix, java.lang.String abi, java.lang.String libName) throws IOException {
        for (File zipSource : files) {
            ZipFile zipFile = new ZipFile(zipSource);
            try {
                ZipEntry zipEntry = zipFile.getEntry(entryName);
                // continue still runs the finally block, so each opened archive is closed.
                if (zipEntry == null)
                    continue;
                int hash;
                // The hash input formats a decoded string with the entry's time, CRC and size, so
                // an unchanged entry maps to the same cache name and a changed one gets a new
                // name.
                java.lang.String hashInput = String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xf9).toString(), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x11e).toString(), zipEntry.getTime(), zipEntry.getCrc(), zipEntry.getSize());
                // MurmurHash2 of the entry's time, CRC and size, used to name the cached copy
                try {
                    int n;
                    byte[] bytes = hashInput.getBytes(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd9).toString());
                    int j = bytes.length;
                    // 1540483477 is the MurmurHash2 multiplier and 0x9747b28c the seed, mixed with
                    // the length; for a 21-byte input, 5 four-byte little-endian blocks are mixed
                    // and then j % 4 = 1 selects the single leftover byte at offset 20.
                    int k = 0x9747b28c ^ j;
                    for (int m = 0; m < j / 4; m++) {
                        int offset = m * 4;
                        int i1 = ((bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + ((bytes[offset + 3] & 0xFF) << 24)) * 1540483477;
                        k = k * 1540483477 ^ (i1 ^ i1 >>> 24) * 1540483477;
                    }
                    // Cases fall through, so a remainder of 3 mixes in three bytes; (j &
                    // 0xFFFFFFFC) is the offset of the first leftover byte.
                    switch (j % 4) {
                        case 0:
                            break;
                        case 3:
                            k ^= (bytes[(j & 0xFFFFFFFC) + 2] & 0xFF) << 16;
                        case 2:
                            k ^= (bytes[(j & 0xFFFFFFFC) + 1] & 0xFF) << 8;
                        case 1:
                            k = (k ^ bytes[j & 0xFFFFFFFC] & 0xFF) * 1540483477;
                            break;
                    }
                    // Final avalanche: shifts of 13 and 15 with one more multiply spread the high
                    // bits into the low bits.
                    n = (k ^ k >>> 13) * 1540483477;
                    hash = n ^ n >>> 15;
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    // If the charset is unsupported, every entry gets the fixed hash 666, so cache
                    // names then differ only by the other format arguments.
                    hash = 666;
                }
                File libFile = new File(baseDir, String.format(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x175).toString(), cachePrefix, abi, libName, hash));
                // A file already under this name is returned without checking its contents; the
                // hash in the name is taken to mean it matches the entry.
                if (libFile.exists())
                    return libFile;
                File parentDir = libFile.getParentFile();
                parentDir.mkdirs();
                // Writes to a temporary file in the same directory and then renames it, so a
                // partly written copy is not given the final name.
                File tempFile = File.createTempFile(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xce).toString(), com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x3c).toString(), parentDir);
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[4096];
                        while (true) {
                            // A return of -1 at end of stream, or 0, ends the copy.
                            int n = inputStream.read(buffer);
                            if (n <= 0)
                                break;
                            fileOutputStream.write(buffer, 0, n);
                        }
                    }
                }
                tempFile.renameTo(libFile);
                try {
                    // Older copies of this library are removed only after the new one is in place;
                    // failures there are ignored and do not affect the returned file.
                    deleteStaleLibs(parentDir, libName, libFile.getName());
                } catch (Exception exception) {}
                return libFile;
            } finally {
                // Closing the archive does not affect the extracted file, which is already on
                // disk.
                zipFile.close();
            }
        }
        return null;
    }

    /**
     * Deletes regular files in dir whose names start with a decoded prefix, libName and a decoded
     * separator and end with the same suffix as the temporary files, sparing keepName; a null
     * listing leaves dir untouched.
     */
    public static void deleteStaleLibs(File dir, java.lang.String libName, java.lang.String keepName) throws IOException {
        java.lang.String prefix = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x16).toString() + libName + com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xd6).toString();
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files) {
                if (file.isFile()) {
                    java.lang.String name = file.getName();
                    if (!name.equals(keepName) && name.endsWith(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x3c).toString()) && name.startsWith(prefix))
                        file.delete();
                }
            }
    }

    /**
     * Reads a single byte at offset 18 of a file at a decoded path and maps it to an ABI name; I/O
     * failures propagate to loadLibrary, which catches them.
     */
    public static String detectElfAbi() throws IOException {
        File file = new File(com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0xbd).toString());
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x123).toString());
        // e_machine field of the ELF header
        randomAccessFile.seek(18L);
        // Only the low byte of e_machine is read, and the four values handled below all fit in it;
        // -1 at end of file matches no case.
        int machine = randomAccessFile.read();
        randomAccessFile.close();
        java.lang.String abi = null;
        // The handled ELF machine numbers are 183 (AArch64), 62 (x86-64), 40 (ARM) and 3 (Intel
        // 80386); 40 yields the same name loadLibrary uses as its default, and any other value
        // returns null.
        switch (machine) {
            default:
                break;
            case 183:
                abi = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x1e2).toString();
                break;
            case 62:
                abi = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x96).toString();
                break;
            case 40:
                abi = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x8c).toString();
                break;
            case 3:
                abi = com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/a".length() ^ 0x18e).toString();
                break;
        }
        return abi;
    }

    /**
     * On API 21+, SUPPORTED_ABIS is returned when it is non-empty; otherwise CPU_ABI is returned,
     * followed by CPU_ABI2 when that is non-empty.
     */
    public static String[] getSupportedAbis() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = android.os.Build.SUPPORTED_ABIS;
            if (abis.length > 0)
                return abis;
        }
        String cpuAbi2 = android.os.Build.CPU_ABI2;
        return TextUtils.isEmpty(cpuAbi2) ? new String[] { android.os.Build.CPU_ABI } : new String[] { android.os.Build.CPU_ABI, cpuAbi2 };
    }
}
