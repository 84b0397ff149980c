/*
 * Provides device-information helpers and shared static state. Class initialization fetches the
 * telephony and Wi-Fi system services from RiskManager.INSTANCE.context and shares the telephony
 * handles with NetworkUtil. Every public method forwards to Fffnkogo with a fixed integer index: l
 * where a value is cast and returned, z for boolean results and v where nothing is returned. The
 * indices used here run from 68 to 84 with no repeats, and PrefsStore and TamperChecks continue
 * the numbering from 85 to 89. RiskManager's context must be set before this class is first used.
 */
package com.dx.mobile.risk.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// The collection methods are dispatched to the protected Fffnkogo bridge by index.
public class DeviceInfo {
    public static TelephonyManager telephonyManager;
    public static WifiManager wifiManager;
    public static PowerManager powerManager;
    public static AudioManager audioManager;
    public static int version = 4;
    public static String buildTag = "";
    public static boolean enabled = false;
    public static String macAddress = "";
    public static JSONObject deviceJson;
    public static boolean rooted = false;
    public static String model = "";
    /**
     * These flags are volatile, unlike the other flags, so a write from one thread becomes visible
     * to other threads without locking. The plain fields carry no such guarantee.
     */
    public static volatile boolean sdkInitialized = false;
    public static long lastUpdateTime = 0L;
    public static volatile boolean collecting = false;
    public static volatile boolean networkReady = false;
    public static JSONObject extras = new JSONObject();
    public static String label = "";
    public static boolean cacheLoaded = false;
    public static Map<String, String> cache;
    public static String serialNumber;
    public static String deviceId;
    public static boolean sessionActive = false;
    public static String token = "";

    static {
        if (telephonyManager == null)
            try {
                // The context reference sits outside the inner try blocks. A null context
                // therefore raises a NullPointerException, which the SecurityException handler
                // does not catch, and class initialization fails. A SecurityException instead
                // leaves the telephony fields null.
                NetworkUtil.telephonyManager = telephonyManager = (TelephonyManager) RiskManager.INSTANCE.context.getSystemService(Context.TELEPHONY_SERVICE);

                // Dual-SIM services are optional and may be missing.
                try {
                    NetworkUtil.telephonyHelper = RiskManager.INSTANCE.context.getSystemService("phone2");
                } catch (Throwable throwable) {
                }
                // Class.forName acts as a probe: where the class is absent, the thrown exception
                // is swallowed and subscriptionManager is never assigned.
                try {
                    Class.forName("android.telephony.MSimTelephonyManager");
                    NetworkUtil.subscriptionManager = RiskManager.INSTANCE.context.getSystemService("phone_msim");
                } catch (Throwable throwable) {
                }
            } catch (SecurityException e) {

            }

        if (wifiManager == null)
            try {
                // Stays null if the lookup is denied, so every later user of wifiManager has to
                // handle null.
                wifiManager = (WifiManager) RiskManager.INSTANCE.context.getSystemService(Context.WIFI_SERVICE);
            } catch (SecurityException e) {

            }
    }

    /**
     * Each getter returns whatever the bridge yields, cast to String, so a non-String result fails
     * here with a ClassCastException.
     */
    public static String getLocale() {
        return (String) Fffnkogo.l(79);
    }

    public static boolean hasPermission(Context context) {
        return Fffnkogo.z(76, context);
    }

    public static void putDeviceInfo(JSONObject jsonObject) throws UnsupportedEncodingException, JSONException {
        Fffnkogo.v(73, jsonObject);
    }

    /**
     * The raw List is cast unchecked and element types are not verified here. A wrong element type
     * would only surface when an item is read as InstalledApp.
     */
    public static List<InstalledApp> getAppList() throws UnsupportedEncodingException {
        return (List) Fffnkogo.l(70);
    }

    public static String decodeString(byte[] bytes, int offset) throws UnsupportedEncodingException {
        return (String) Fffnkogo.l(69, bytes, offset);
    }

    public static String getCpuAbi() {
        return (String) Fffnkogo.l(80);
    }

    public static String getBootId() {
        return (String) Fffnkogo.l(81);
    }

    public static String getKernelVersion() throws IOException {
        return (String) Fffnkogo.l(82);
    }

    public static String getDeviceName() {
        return (String) Fffnkogo.l(83);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isDisplayActive(DisplayManager displayManager) {
        return Fffnkogo.z(77, displayManager);
    }

    public static boolean isDisplayMatch(DisplayManager displayManager, Set displays) {
        return Fffnkogo.z(78, displayManager, displays);
    }

    public static void putJson(JSONObject jsonObject, String key, Object value) {
        Fffnkogo.v(74, jsonObject, key, value);
    }

    public static void putJsonString(JSONObject jsonObject, String key, String value) {
        Fffnkogo.v(75, jsonObject, key, value);
    }

    public static JSONObject locationToJson(Location location) {
        return (JSONObject) Fffnkogo.l(71, location);
    }

    public static boolean isRooted() {
        return Fffnkogo.z(84);
    }

    public static String getSystemProperty(String str) {
        return (String) Fffnkogo.l(68, str);
    }

    public static void collectTags(Set<String> set, String separator, String... strArr) throws ChecksumException {
        Fffnkogo.v(72, set, separator, strArr);
    }
}
