/*
 * Tests NativeLibLoader piece by piece on the Robolectric host. It extracts a library entry from
 * the first archive that holds it and reuses a cached copy. It prunes older cached copies of one
 * library only. It orders ABI candidates. A library file that is neither a library nor a zip fails
 * with UnsatisfiedLinkError. In the full path, the engine library is missing from the native dir,
 * so the loader pulls it from the APK and maps it into the process. The zip helper here is shared
 * with the other core tests.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

    /**
     * Writes a zip holding one entry with the given name and content. It is package-private so
     * ApkSignatureCheckerTest and DeviceInfoTest can build archives the same way.
     */
    static File zip(File dir, String name, String entry, byte[] content) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
        }
        return file;
    }

    @Test
    public void extractsFromFirstArchiveHoldingEntryAndReusesCachedCopy() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File other = zip(dir, "other.apk", "lib/other.so", new byte[] { 9 });
        File apk = zip(dir, "base.apk", "lib/engine.so", new byte[] { 1, 2, 3 });
        File data = new File(dir, "data");
        List<File> apks = Arrays.asList(other, apk);
        // If no listed archive holds the entry, the result is null.
        assertNull(NativeLibLoader.extractLibFromZips(Collections.singletonList(other), "lib/engine.so", data, "cache", "x86", "engine"));

        // The first archive lacks the entry and is passed over, so the copy holds the bytes from
        // base.apk.
        File copy = NativeLibLoader.extractLibFromZips(apks, "lib/engine.so", data, "cache", "x86", "engine");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        // The cached copy is overwritten with {7}. The next call returns the same file and leaves
        // {7} in place, which shows an existing copy is reused and not compared with the archive
        // again.
        Files.write(copy.toPath(), new byte[] { 7 });
        assertEquals(copy, NativeLibLoader.extractLibFromZips(apks, "lib/engine.so", data, "cache", "x86", "engine"));
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deleteStaleLibsRemovesOnlyOlderCopiesOfThatLibrary() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        // Hidden prefix, separator and suffix of cached copies, as the SDK names them.
        String stale = "bGli" + "engine" + "Xw==" + "1" + "LnNv";
        String kept = "bGli" + "engine" + "Xw==" + "2" + "LnNv";
        String otherLib = "bGli" + "other" + "Xw==" + "1" + "LnNv";
        for (String name : new String[] { stale, kept, otherLib, "bGliengineXw==1.txt" }) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // This directory's name fits the pattern for engine's cached copies, but it is a
        // directory, and it survives the cleanup.
        assertTrue(new File(dir, "bGliengineXw==dirLnNv").mkdir());
        // Only the regular file named like an engine copy, other than kept, is deleted. The copy
        // of the other library, the file with a different suffix, and the directory all stay.
        NativeLibLoader.deleteStaleLibs(dir, "engine", kept);
        assertFalse(new File(dir, stale).exists());
        // File.list gives no fixed order, so the names are sorted before they are compared.
        List<String> left = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(left);
        assertEquals(Arrays.asList("bGliengineXw==1.txt", kept, "bGliengineXw==dirLnNv", otherLib), left);
        // A directory that does not exist is accepted without an exception.
        NativeLibLoader.deleteStaleLibs(new File(dir, "missing"), "engine", kept);
    }

    @Test
    public void addAbiCandidateNormalisesAndSkipsDuplicates() {
        List<String> abis = new ArrayList<>();
        NativeLibLoader.addAbiCandidate(abis, "YXJtZWFiaQ==");
        NativeLibLoader.addAbiCandidate(abis, "YXJtZWFiaS12N2E=");
        NativeLibLoader.addAbiCandidate(abis, "eDg2");
        // The second name lands ahead of the first one already in the list, and the third is
        // appended after both, so the final order is not simply the order of the calls.
        assertEquals(Arrays.asList("YXJtZWFiaS12N2E=", "YXJtZWFiaQ==", "eDg2"), abis);
    }

    @Test
    public void aLibraryFileThatNeitherLoadsNorExtractsIsAFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("lib").toFile();
        // The hidden file name the loader looks for, holding neither a library nor a zip.
        Files.write(new File(dir, "bGliJXMuc28=").toPath(), new byte[] { 1, 2, 3, 4 });
        // The native dir now holds only this four-byte file, which is neither a loadable library
        // nor a zip to extract from.
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        // The failure is an UnsatisfiedLinkError whose message names the requested library.
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(context, "absent"));
        assertTrue(e.getMessage().contains("absent"));
    }

    @Test
    public void aLibraryMissingFromTheNativeDirectoryIsLoadedFromTheApk() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The test changes three paths on the shared ApplicationInfo, so it saves them here, and
        // the finally block restores them even if an assert fails.
        String nativeLibraryDir = info.nativeLibraryDir, dataDir = info.dataDir, sourceDir = info.sourceDir;
        File dir = Files.createTempDirectory("apk").toFile();
        // These are the real engine bytes, taken from java.library.path, so the copy extracted
        // from the APK can really load.
        byte[] engine = Files.readAllBytes(new File(System.getProperty("java.library.path"), "libRFhSaXNrLXY3XzVfNXJfYzhlODllZTM=.so").toPath());
        try {
            // A fresh, empty native dir means the library is not found there, so the loader has to
            // fall back to the APK at sourceDir.
            info.nativeLibraryDir = Files.createTempDirectory("lib").toString();
            info.dataDir = new File(dir, "data").getPath();
            // The hidden entry name that extractLibFromApk asks the APK for.
            info.sourceDir = zip(dir, "base.apk", "bGliLyVzL2xpYiVzLnNv", engine).getPath();
            NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), "engine");
            // /proc/self/maps lists resolved paths, so the canonical data dir is matched against
            // it. A match shows the copy was extracted under dataDir and mapped into the process.
            String copy = new File(info.dataDir).getCanonicalPath();
            assertTrue(Files.readAllLines(Paths.get("/proc/self/maps")).stream().anyMatch(line -> line.contains(copy)));
        } finally {
            info.nativeLibraryDir = nativeLibraryDir;
            info.dataDir = dataDir;
            info.sourceDir = sourceDir;
        }
    }
}
