/*
 * Checks DeviceInfo's small helpers on the Robolectric host, with worked inputs: string decoding,
 * tag splitting, lenient JSON puts, location JSON, device facts, the phone permission and
 * displays. Also covers PrefsStore persistence across starts, TamperChecks, and ApkUtils encoding
 * and zip entry listing. setUp runs start() before each test, so the helpers find the SDK already
 * set up.
 */
package com.dx.mobile.risk.core;

import static com.dx.mobile.risk.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;

    @Before
    public void setUp() {
        // start() comes first, so the static state the helpers read is in place before any test
        // body runs.
        start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void textAndJsonHelpers() throws Exception {
        byte[] bytes = "xx\u00e9t\u00e9\0rest".getBytes(StandardCharsets.UTF_8);
        // Decoding starts at byte 2, which skips the two x bytes, and stops at the NUL. Each é
        // takes two UTF-8 bytes, yet the result is the three-character word.
        assertEquals("\u00e9t\u00e9", DeviceInfo.decodeString(bytes, 2));
        // With no NUL in the bytes, decoding runs to the end of the array.
        assertEquals("rest", DeviceInfo.decodeString("rest".getBytes(StandardCharsets.UTF_8), 0));

        Set<String> tags = new TreeSet<>();
        // The separator is taken literally, because a regex dot would split away every character.
        // "a.b..c" gives a, b and c, and the empty piece between the two dots is dropped. "" adds
        // nothing, and "b.d" adds only d, since the set already holds b.
        DeviceInfo.collectTags(tags, ".", "a.b..c", "", "b.d");
        assertEquals(new TreeSet<>(Arrays.asList("a", "b", "c", "d")), tags);

        JSONObject json = new JSONObject();
        // putJson skips a null key and a NaN value without throwing, so only n and s reach the
        // JSON.
        DeviceInfo.putJson(json, "n", 3);
        DeviceInfo.putJson(json, null, 4);
        DeviceInfo.putJson(json, "nan", Double.NaN);
        DeviceInfo.putJsonString(json, "s", "v");
        assertEquals("{\"n\":3,\"s\":\"v\"}", json.toString());

        Location location = new Location("gps");
        location.setLatitude(1.5);
        location.setLongitude(-2.5);
        location.setAccuracy(3f);
        location.setTime(4L);
        // The fix keeps each Location field under its own name, and the float accuracy of 3f reads
        // back as 3.0.
        JSONObject fix = DeviceInfo.locationToJson(location);
        assertEquals(1.5, fix.getDouble("latitude"), 0);
        assertEquals(-2.5, fix.getDouble("longitude"), 0);
        assertEquals(3.0, fix.getDouble("accuracy"), 0);
        assertEquals(4L, fix.getLong("time"));
        assertEquals("gps", fix.getString("provider"));
    }

    @Test
    public void deviceFacts() throws Exception {
        // These values come from the Robolectric runtime: SDK level 35 and the device name
        // robolectric.
        assertEquals("35", DeviceInfo.getSystemProperty("ro.build.version.sdk"));
        assertEquals("robolectric", DeviceInfo.getDeviceName());
        assertTrue(DeviceInfo.getKernelVersion().startsWith("Linux version"));
        // A boot id is 36 characters of lowercase hex digits and dashes.
        assertTrue(DeviceInfo.getBootId().matches("[0-9a-f-]{36}"));
        assertTrue(DeviceInfo.getAppList().stream().anyMatch(a -> a.packageName.equals(app.getPackageName())));
        JSONObject json = new JSONObject();
        DeviceInfo.putDeviceInfo(json);
        assertEquals(35, json.getInt("sdk"));
        assertEquals(DeviceInfo.getLocale(), json.getString("locale"));
        assertEquals(DeviceInfo.getCpuAbi(), json.getString("abi"));

        // hasPermission follows READ_PHONE_STATE: it is false until that permission is granted and
        // true after.
        assertFalse(DeviceInfo.hasPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(DeviceInfo.hasPermission(app));

        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        assertTrue(DeviceInfo.isDisplayActive(displays));
        // The host shows only display 0, so a set holding just 0 matches.
        assertTrue(DeviceInfo.isDisplayMatch(displays, Collections.singleton(0)));
        // Adding id 1, which the host does not have, makes the set no longer match.
        assertFalse(DeviceInfo.isDisplayMatch(displays, new HashSet<>(Arrays.asList(0, 1))));
    }

    @Test
    public void prefsStoreKeepsStringsAcrossRestarts() {
        assertFalse(PrefsStore.hasStoredString("k"));
        assertNull(PrefsStore.getStoredString("k"));
        PrefsStore.storeString("k", "v");
        // start() runs again between the store and the read, so the string must outlive a fresh
        // start of the SDK.
        start();
        assertTrue(PrefsStore.hasStoredString("k"));
        assertEquals("v", PrefsStore.getStoredString("k"));
    }

    @Test
    public void tamperChecks() throws Exception {
        File present = File.createTempFile("probe", null);
        assertTrue(TamperChecks.matchesAny("/missing/one", present.getPath()));
        assertFalse(TamperChecks.matchesAny("/missing/one"));
        // The debuggable flag is set explicitly in both directions, so the result does not depend
        // on the flag's value in the build under test.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(TamperChecks.isTampered());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(TamperChecks.isTampered());
    }

    @Test
    public void apkUtils() throws Exception {
        // This is form encoding over UTF-8: the space becomes +, & becomes %26, and é becomes its
        // two bytes %C3%A9.
        assertEquals("a+b%26c%C3%A9", ApkUtils.encodeString("a b&c\u00e9"));
        File dir = Files.createTempDirectory("apks").toFile();
        File one = NativeLibLoaderTest.zip(dir, "one.apk", "classes.dex", new byte[1]);
        File two = NativeLibLoaderTest.zip(dir, "two.apk", "lib/x.so", new byte[1]);
        assertEquals(new HashSet<>(Arrays.asList("classes.dex", "lib/x.so")), ApkUtils.collectEntryNames(Arrays.asList(one, two)));
        // One hundred zero bytes are no zip, and the ZipException comes out of collectEntryNames
        // rather than the file being skipped.
        File bad = new File(dir, "bad.apk");
        Files.write(bad.toPath(), new byte[100]);
        assertThrows(ZipException.class, () -> ApkUtils.collectEntryNames(Collections.singletonList(bad)));
    }
}
