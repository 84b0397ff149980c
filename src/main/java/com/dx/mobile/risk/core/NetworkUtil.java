package com.dx.mobile.risk.core;

import android.telephony.TelephonyManager;

/**
 * Telephony handles shared with DeviceInfo, whose static initializer fills them. The two dual-SIM
 * services are optional and stay null where the device lacks them.
 */
public class NetworkUtil {
    public static TelephonyManager telephonyManager;
    /**
     * Typed Object and may be null, so check before every use.
     */
    public static Object telephonyHelper;
    public static Object subscriptionManager;
}
