/*
 * Stand-in for the SDK's native engine, which the real SDK reaches over JNI in the libraries that
 * NativeLibLoader loads. It keeps each app id's situation in memory, values by key in the app's
 * SharedPreferences, and hands out tokens as the situation's JSON text.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge {

    /**
     * Latest error of an app id whose token or sign was asked for before init.
     */
    public static final int ERROR_NOT_INITIALIZED = 1;

    /**
     * What the engine knows of one app id.
     */
    private static final class AppState {
        boolean initialized;
        String[] headers;
        String scene;
        int reports;
        int tokens;
        int error;
    }

    /**
     * Counts calls: a move from idle to off-hook or ringing.
     */
    private static final class CallCounter implements CallStateCallback, CallStateTarget {
        int state = TelephonyManager.CALL_STATE_IDLE;
        int calls;

        @Override
        public void onCallState(int newState) {
            synchronized (NativeBridge.class) {
                if (state == TelephonyManager.CALL_STATE_IDLE && newState != TelephonyManager.CALL_STATE_IDLE) {
                    calls++;
                }
                state = newState;
            }
        }
    }

    private static Map<String, AppState> apps = new HashMap<>();
    private static long privacyFlags;
    private static volatile boolean eventsOn;
    private static CallCounter callCounter;
    private static long services;

    /**
     * Index 90 starts the service: a fresh engine on this context, with a call-state listener.
     */
    public static synchronized void v(int index, Context context) {
        if (index != 90) {
            throw new UnsupportedOperationException("no engine call " + index);
        }
        apps = new HashMap<>();
        privacyFlags = 0;
        eventsOn = false;
        callCounter = new CallCounter();
        RiskManager.INSTANCE.context = context;
        RiskManager.INSTANCE.nativeHandle = ++services;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 31) {
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), new TelephonyCallbackAdapter(callCounter));
            } else if (Build.VERSION.SDK_INT >= 29) {
                telephonyManager.listen(new PhoneStateAdapter(context.getMainExecutor(), callCounter), PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE no calls are counted.
        }
    }

    @SuppressWarnings("deprecation")
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RiskManager.INSTANCE.context);
    }

    public static String ef13fa9(long handle, String key) {
        return prefs().getString(key, null);
    }

    public static void eda9fef(long handle, String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static AppState app(String appId) {
        return apps.computeIfAbsent(appId, id -> new AppState());
    }

    public static synchronized void e14f7fc(long handle, String appId, String[] headers) {
        AppState state = app(appId);
        state.initialized = true;
        state.headers = headers;
        state.error = 0;
    }

    /**
     * The headers that apply to a call: the SDK's extra headers, then init's, then the call's own,
     * a later one replacing an earlier one of the same name.
     */
    private static JSONObject headers(AppState state, String[] callHeaders) {
        Map<String, String> merged = new TreeMap<>();
        if (RiskManager.extraHeaders != null) {
            merged.putAll(RiskManager.extraHeaders);
        }
        for (String[] pairs : new String[][] { state.headers, callHeaders }) {
            for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
                merged.put(pairs[i], pairs[i + 1]);
            }
        }
        return new JSONObject(merged);
    }

    /**
     * The app's state if init has seen the app id, else null; either way its latest error is set.
     */
    private static AppState initialized(String appId) {
        AppState state = app(appId);
        state.error = state.initialized ? 0 : ERROR_NOT_INITIALIZED;
        return state.initialized ? state : null;
    }

    private static String token(String appId, String[] callHeaders, boolean degrade) {
        AppState state = initialized(appId);
        if (state == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("headers", headers(state, callHeaders));
            json.put("scene", state.scene);
            json.put("privacy", privacyFlags);
            json.put("reports", state.reports);
            json.put("calls", callCounter.calls);
            String location = ef13fa9(RiskManager.INSTANCE.nativeHandle, RiskPolicy.LOCATION_KEY);
            if (location != null) {
                json.put("location", new JSONObject(location));
            }
            JSONObject device = new JSONObject();
            DeviceInfo.putDeviceInfo(device);
            json.put("device", device);
            json.put("serial", ++state.tokens);
            json.put("issued", System.currentTimeMillis());
            if (degrade) {
                json.put("degrade", true);
            }
            return json.toString();
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized String e19e709(long handle, String appId, String[] headers) {
        return token(appId, headers, false);
    }

    public static synchronized String ee29318(long handle, String appId, String[] headers) {
        return token(appId, headers, true);
    }

    public static boolean e922a9b(long handle, String appId, String token) {
        try {
            JSONObject json = new JSONObject(token);
            return json.optBoolean("degrade") && appId.equals(json.optString("appId"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Hex MD5 over the app id, the headers that apply and the text.
     */
    public static synchronized String e1fe8b6(long handle, String appId, String[] headers, String text) {
        AppState state = initialized(appId);
        if (state == null) {
            return null;
        }
        String input = new JSONArray().put(appId).put(headers(state, headers)).put(text).toString();
        Md5Digest md5 = new Md5Digest();
        md5.update(ByteBuffer.wrap(input.getBytes(StandardCharsets.UTF_8)));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static synchronized void efa82dd(long handle, String appId, String scene) {
        AppState state = app(appId);
        state.scene = scene;
        state.error = 0;
    }

    /**
     * Runs a situation report for the app id after delay milliseconds, on the main looper, and
     * hands the risk server's reply to the app's situation.
     */
    public static void e5ba099(long handle, final String appId, String[] data, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (NativeBridge.class) {
                app(appId).reports++;
            }
            RiskAppSituation situation;
            synchronized (RiskManager.INSTANCE) {
                situation = RiskManager.INSTANCE.riskApps.get(appId);
            }
            try {
                if (situation != null) {
                    situation.handleServerResponse(RiskServer.reply());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, delay);
    }

    public static synchronized void e63ee40(long flags) {
        privacyFlags = flags;
    }

    public static synchronized void e9cb1c6(long handle) {
        eventsOn = true;
    }

    /**
     * Raises an event to every app that has a handler, once delivery is on.
     */
    public static void e513ceb(int type, int code, String data) {
        if (!eventsOn) {
            return;
        }
        List<RiskAppSituation> situations;
        synchronized (RiskManager.INSTANCE) {
            situations = new ArrayList<>(RiskManager.INSTANCE.riskApps.values());
        }
        for (RiskAppSituation situation : situations) {
            if (situation.eventHandler != null) {
                situation.eventHandler.onEvent(situation, type, code, data);
            }
        }
    }

    public static synchronized int e0ba741(long handle, String appId) {
        return app(appId).error;
    }

    /**
     * 6: the text URL-encoded as UTF-8. 7: the entry names of all the given zip files.
     */
    @SuppressWarnings("unchecked")
    public static Object invoke(int index, Object arg) throws IOException {
        switch (index) {
            case 6:
                return URLEncoder.encode((String) arg, "UTF-8");
            case 7:
                Set<String> names = new TreeSet<>();
                for (File file : (List<File>) arg) {
                    try (ZipFile zipFile = new ZipFile(file)) {
                        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                            names.add(entries.nextElement().getName());
                        }
                    }
                }
                return names;
            default:
                throw new UnsupportedOperationException("no engine call " + index);
        }
    }
}
