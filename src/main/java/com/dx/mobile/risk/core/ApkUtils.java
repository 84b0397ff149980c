/*
 * Two static wrappers pass their argument to NativeBridge.invoke and cast the Object it returns to
 * the declared result type.
 */
package com.dx.mobile.risk.core;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

/**
 * Both operations are dispatched through NativeBridge by function index.
 */
public final class ApkUtils {

    public static String encodeString(String input) throws IOException {
        return (String) NativeBridge.invoke(6, input);
    }

    public static Set<String> collectEntryNames(List<File> apkFiles) throws ZipException, IOException {
        // The cast checks only that the result is a Set, so its element types go unchecked.
        return (Set<String>) NativeBridge.invoke(7, apkFiles);
    }
}
