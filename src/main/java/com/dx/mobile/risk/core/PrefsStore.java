/*
 * Stores and reads string values by key, forwarding to Fffnkogo with indices 85 to 87.
 */
package com.dx.mobile.risk.core;

public class PrefsStore {
    public static String getStoredString(String key) {
        return (String) Fffnkogo.l(85, key);
    }

    public static void storeString(String key, String value) {
        Fffnkogo.v(86, key, value);
    }

    public static boolean hasStoredString(String key) {
        return Fffnkogo.z(87, key);
    }
}
