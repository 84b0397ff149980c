/*
 * Stand-in for the protected bridge that runs the engine's handlers by index (the real one is
 * native). Each handler does its work through Android's own APIs; an index with no handler is
 * refused.
 */
package com.dx.mobile.risk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Build;
import android.os.Debug;
import android.os.SystemProperties;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class Fffnkogo {

    public static Object l(int index, Object... args) {
        return Fffnkogo.<RuntimeException>call(index, args);
    }

    public static boolean z(int index, Object... args) {
        return (Boolean) Fffnkogo.<RuntimeException>call(index, args);
    }

    public static void v(int index, Object... args) {
        Fffnkogo.<RuntimeException>call(index, args);
    }

    /**
     * Runs the handler. A checked exception it throws reaches the caller as it is, as one thrown
     * from native code would.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> Object call(int index, Object[] args) throws E {
        try {
            return handle(index, args);
        } catch (Exception e) {
            throw (E) e;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object handle(int index, Object[] args) throws Exception {
        Context context = RiskManager.INSTANCE.context;
        switch (index) {
            case 68:
                return SystemProperties.get((String) args[0]);
            case 69: {
                byte[] bytes = (byte[]) args[0];
                int offset = (Integer) args[1];
                int end = offset;
                while (end < bytes.length && bytes[end] != 0) {
                    end++;
                }
                return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
            }
            case 70: {
                List<InstalledApp> apps = new ArrayList<>();
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                    apps.add(new InstalledApp(info.packageName, info.versionName));
                }
                return apps;
            }
            case 71: {
                Location location = (Location) args[0];
                return new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("time", location.getTime())
                        .put("provider", location.getProvider());
            }
            case 72: {
                Set<String> set = (Set<String>) args[0];
                String separator = (String) args[1];
                for (String value : (String[]) args[2]) {
                    for (String part : value.split(Pattern.quote(separator))) {
                        if (!part.isEmpty()) {
                            set.add(part);
                        }
                    }
                }
                return null;
            }
            case 73: {
                JSONObject json = (JSONObject) args[0];
                json.put("model", Build.MODEL);
                json.put("brand", Build.BRAND);
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("device", Build.DEVICE);
                json.put("sdk", Build.VERSION.SDK_INT);
                json.put("locale", handle(79, args));
                json.put("abi", handle(80, args));
                return null;
            }
            case 74:
            case 75:
                try {
                    ((JSONObject) args[0]).put((String) args[1], args[2]);
                } catch (JSONException e) {
                    // A bad key is left out.
                }
                return null;
            case 76:
                return ((Context) args[0]).checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            case 77:
                for (Display display : ((DisplayManager) args[0]).getDisplays()) {
                    if (display.getState() == Display.STATE_ON) {
                        return true;
                    }
                }
                return false;
            case 78: {
                Set<Integer> ids = new HashSet<>();
                for (Display display : ((DisplayManager) args[0]).getDisplays()) {
                    ids.add(display.getDisplayId());
                }
                return ids.equals(args[1]);
            }
            case 79:
                return Locale.getDefault().toString();
            case 80:
                return Build.SUPPORTED_ABIS[0];
            case 81:
                try {
                    return firstLine("/proc/sys/kernel/random/boot_id");
                } catch (IOException e) {
                    return null;
                }
            case 82:
                return firstLine("/proc/version");
            case 83:
                return Build.MODEL;
            case 84:
                for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                    if (!dir.isEmpty() && new File(dir, "su").exists()) {
                        return true;
                    }
                }
                return false;
            case 85:
                return NativeBridge.ef13fa9(RiskManager.INSTANCE.nativeHandle, (String) args[0]);
            case 86:
                NativeBridge.eda9fef(RiskManager.INSTANCE.nativeHandle, (String) args[0], (String) args[1]);
                return null;
            case 87:
                return NativeBridge.prefs().contains((String) args[0]);
            case 88:
                return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected();
            case 89:
                for (String path : (String[]) args[0]) {
                    if (new File(path).exists()) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("no handler " + index);
        }
    }

    private static String firstLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }
}
