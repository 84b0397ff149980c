/*
 * Acts as the single SDK entry point. The static initializer creates INSTANCE. getInstance then
 * checks the context and API level, loads two native libraries once, and starts native processing
 * before returning that instance. The instance methods check their inputs and pass them to
 * NativeBridge calls, most with nativeHandle as the first argument. updateAppList saves the
 * sorted, joined package names under the same key argument that intersectPackages later reads back
 * with, so the two must keep using matching key and separator lookups. handleProxyException
 * post-processes exceptions raised by reflective proxy calls before rethrowing them, and messages,
 * log tags, library names and keys all come from StringDecoder over encodedStrings.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskManager extends RiskSdk {
    
    public Context context;
    public long nativeHandle;
    /**
     * One RiskAppSituation per app id, filled lazily by getRiskApp under the instance lock.
     */
    public Map<String, RiskAppSituation> riskApps;
    /**
     * Copy of the last non-empty collection given to updateAppList; it is replaced rather than
     * changed on each update, so a scan task already started keeps its own list.
     */
    public List<PackageInfo> installedPackages;
    /**
     * Optional hook used by handleProxyException; when null, exceptions pass through unchanged.
     */
    public ProxyExceptionFilter exceptionFilter;
    public static PackageInfo cachedPackageInfo;
    /**
     * Guards loadNativeLibraries so the load runs at most once, separately from initialized, which
     * getInstance checks.
     */
    public static volatile boolean initStarted;
    /**
     * Set by getInstance once its checks pass, before the libraries load.
     */
    public static boolean initialized;

    /**
     * Copy of the map last given to setExtraHeaders, or null.
     */
    public static Map<String, String> extraHeaders;

    public static RiskManager INSTANCE;

    public RiskManager() {
        this.nativeHandle = 0L;
        this.riskApps = new HashMap<String, RiskAppSituation>();
    }

    /**
     * Only the first call that passes the checks does any setup. initialized is set after the
     * checks, so a call that a check refuses leaves setup to a later call.
     */
    public static synchronized RiskSdk getInstance(final Context context) {
        if (!RiskManager.initialized) {
            if (context == null) {
                throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x2f6).toString());
            }
            // ICE_CREAM_SANDWICH is API level 14, the lowest level accepted here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x37).toString());
            }
            // Set before loading, so if loading throws, the flag stays true and later calls return
            // INSTANCE without attempting the load again.
            RiskManager.initialized = true;
            try {
                loadNativeLibraries(context);
            } catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x45).toString(), e);
            }
            // Reached only when loadNativeLibraries returned without throwing.
            startRiskService(context);
        }
        // The instance created by the static initializer, returned whether or not setup ran in
        // this call.
        return RiskManager.INSTANCE;
    }

    /**
     * Flattens the map into alternating keys and values in the map's iteration order; for example
     * {a=1, b=2} iterated in that order gives [a, 1, b, 2]. A null map gives null and an empty map
     * gives an empty array.
     */
    public static String[] mapToArray(final Map<String, String> extraHeaders) {
        if (extraHeaders == null) {
            return null;
        }
        // Two slots per entry, so n ends at exactly the array length.
        final String[] array = new String[extraHeaders.size() * 2];
        int n = 0;
        for (final Map.Entry<String, String> entry : extraHeaders.entrySet()) {
            array[n++] = entry.getKey();
            array[n++] = entry.getValue();
        }
        return array;
    }
    
    /**
     * Only one header key is checked: when present, its value must parse as a decimal int, so 250
     * passes and 2.5 fails. A null map or a map without that key passes. A null or non-numeric
     * value makes parseInt throw, which is rethrown as DXRiskErrorException with the original as
     * cause.
     */
    public static void validateExtraHeaders(final Map<String, String> map) {
        if (map == null || !map.containsKey(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x1f8).toString())) {
            return;
        }
        try {
            Integer.parseInt(map.get(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x1f8).toString()));
        }
        catch (Exception e) {
            throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x21a).toString(), e);
        }
    }
    
    /**
     * Rejects null and zero-length strings alike, since TextUtils.isEmpty is true for both; a
     * string of spaces passes.
     */
    public static void checkNotEmpty(final String s) {
        if (!TextUtils.isEmpty(s)) {
            return;
        }
        throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x191).toString());
    }

    /**
     * Shares the class lock with getInstance. The first library is optional: a LinkageError or
     * Exception while loading it is only logged. The second is required, and its LinkageError is
     * rethrown wrapped. initStarted is set before either load, so a failed call is not retried.
     */
    public static synchronized void loadNativeLibraries(final Context context) throws LinkageError {
        if (!RiskManager.initStarted) {
            RiskManager.initStarted = true;
            Log.i(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(), StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0xf3).toString() + StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0xb4).toString() + StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x194).toString() + StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0xda).toString());
            try {
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x6e).toString());
            }
            catch (LinkageError e) {
                Log.w(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(), StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x270).toString());
            }
            catch (Exception e) {
                Log.w(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x5c).toString(), StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x270).toString());
            }
            try {
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x2ad).toString());
            }
            catch (LinkageError e) {
                throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x1a3).toString(), e);
            }
        }
    }
    
    public static void startRiskService(final Context context) {
        // Passes the context with the fixed first argument 90; getInstance calls this only after
        // the libraries have loaded.
        NativeBridge.v(90, context);
    }

    /**
     * Returns the package names present both in the list saved natively under the shared key and
     * in packageList. Both are split on the same separator. If either side is null or empty, the
     * result is an empty immutable set.
     */
    public final Set<String> intersectPackages(final String packageList) {
        // The key argument matches the one updateAppList passes when saving the joined package
        // names.
        final String key = StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x18a).toString();
        final String savedList = NativeBridge.ef13fa9(this.nativeHandle, key);
        if (StringUtils.isNullOrEmpty(savedList) || StringUtils.isNullOrEmpty(packageList)) {
            return Collections.emptySet();
        }
        final Set<String> set = new HashSet<>(Arrays.asList(savedList.split(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x211).toString())));
        // retainAll keeps only names found on both sides: a saved list of a, b, c and a given list
        // of b, d yield just b. This result is a mutable HashSet, unlike the empty-set return
        // above.
        set.retainAll(new HashSet<>(Arrays.asList(packageList.split(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x211).toString()))));
        return set;
    }

    /**
     * Takes the exception from a reflective proxy call. It trims dispatch frames from its stack
     * trace when the trace shows the call came from this caller's own stack, lets exceptionFilter
     * replace it, and then rethrows it or returns null.
     */
    public Object handleProxyException(final InvocationTargetException ex, final Object proxy, final Object target, final Method method, final Object[] args) throws Throwable {
        Throwable t = ex.getTargetException();
        try {
            // Element 0 of a new trace is this method and element 1 its caller, so dropping two
            // frames leaves the frames below that caller.
            final StackTraceElement[] currentTrace = new Throwable().getStackTrace();
            final StackTraceElement[] callerTrace = Arrays.copyOfRange(currentTrace, 2, currentTrace.length);
            final StackTraceElement[] targetTrace = t.getStackTrace();
            // The target's trace must end with the same frames as this caller's trace.
            boolean matches = false;
            try {
                // Requires more target frames than caller frames, so the target has extra frames
                // on top, and more than three caller frames; otherwise matches stays false.
                if (targetTrace.length > callerTrace.length && callerTrace.length > 3) {
                    matches = true;
                    for (int i = callerTrace.length - 1; i >= 0; i--) {
                        final StackTraceElement callerFrame = callerTrace[i];
                        final StackTraceElement targetFrame = targetTrace[targetTrace.length - callerTrace.length + i];
                        // The topmost shared frame is compared by class, file and method but not
                        // by line, because that method now stands at a different line than when it
                        // made the call; every lower frame must be equal outright.
                        if (i == 0) {
                            if (!callerFrame.getClassName().equals(targetFrame.getClassName())
                                    || !callerFrame.getFileName().equals(targetFrame.getFileName())
                                    || !callerFrame.getMethodName().equals(targetFrame.getMethodName())) {
                                matches = false;
                                break;
                            }
                        } else if (!callerFrame.equals(targetFrame)) {
                            matches = false;
                            break;
                        }
                    }
                }
            } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {
                matches = false;
            }
            if (matches) {
                // Cut the four dispatch frames sitting just above the caller's frames.
                try {
                    final int start = targetTrace.length - callerTrace.length;
                    // The bounds start >= 1 and start + 2 < length keep the indices start-1 through
                    // start+1 inside the array before any frame names are read.
                    if (start + 2 < targetTrace.length && start >= 1 && StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x8f).toString().equals(targetTrace[start - 1].getMethodName()) && StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x122).toString().equals(targetTrace[start - 1].getClassName()) && StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x8f).toString().equals(targetTrace[start].getMethodName()) && StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x8f).toString().equals(targetTrace[start + 1].getMethodName()) && StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x16).toString().equals(targetTrace[start + 1].getClassName())) {
                        final int newLength = targetTrace.length - 4;
                        final StackTraceElement[] trimmed = new StackTraceElement[newLength];
                        // Keeps frames before start-1, then copies from start+3 onward. That
                        // removes exactly four frames, start-1 through start+2. For example, with
                        // length 20 and start 10, frames 9 to 12 go and 16 frames remain.
                        System.arraycopy(targetTrace, 0, trimmed, 0, start - 1);
                        System.arraycopy(targetTrace, start + 3, trimmed, start - 1, newLength - start + 1);
                        // Changes the trace of the same exception object that is rethrown below;
                        // any failure in this block leaves the trace unchanged.
                        t.setStackTrace(trimmed);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Computed before the filter runs: an AbstractMethodError from a LocationListener method
        // is swallowed and null is returned, whatever the filter yields.
        final boolean suppressed = t instanceof AbstractMethodError && LocationListener.class.equals(method.getDeclaringClass());
        final ProxyExceptionFilter filter = this.exceptionFilter;
        if (filter != null) {
            try {
                // The filter may replace or clear the exception, and a null result makes the
                // method return null; if the filter throws, the unfiltered exception is kept.
                t = filter.filter(t, proxy, target, method, args);
            }
            catch (Throwable ignored) {}
        }
        if (!suppressed && t != null) {
            throw t;
        }
        return null;
    }

    /**
     * Validates the app id and the data before crossing into native code. Any native failure is
     * wrapped in a DXRiskErrorException.
     */
    public void reportEvent(final String appId, final Map<String, String> data, final long delayMSec) throws DXRiskErrorException {
        checkNotEmpty(appId);
        validateExtraHeaders(data);
        try {
            // A null data map reaches native code as a null array; non-null data goes as
            // alternating keys and values.
            NativeBridge.e5ba099(this.nativeHandle, appId, mapToArray(data), delayMSec);
        }
        catch (Throwable t) {
            // Any Throwable from the native call, including a LinkageError when the library is not
            // loaded, is wrapped with the cause kept.
            throw new DXRiskErrorException(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x10d).toString(), t);
        }
    }

    @Override
    public synchronized RiskAppSituation getRiskApp(final String appId) {
        checkNotEmpty(appId);
        // Cached per app id under this instance's lock, so repeated calls with one id return the
        // same RiskAppSituation and concurrent first calls create only one.
        RiskAppSituation situation = this.riskApps.get(appId);
        if (situation == null) {
            situation = new RiskAppSituation(appId, this);
            this.riskApps.put(appId, situation);
        }
        return situation;
    }

    @Override
    public void setAllowPrivacyList(final long allow) throws DXRiskErrorException {
        try {
            // A LinkageError here is ignored, so the step below still runs when the native library
            // is missing.
            NativeBridge.e63ee40(allow);
        }
        catch (LinkageError linkageError) {}
        // Bit 0x800 of allow, together with API level 18 (JELLY_BEAN_MR2) or higher, enables
        // RiskPolicy on the shared instance; any failure there is ignored.
        if ((allow & 0x800L) != 0L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                RiskPolicy.enable(RiskManager.INSTANCE);
            }
            catch (Throwable t) {}
        }
    }
    
    @Override
    public void setExtraHeaders(Map<String, String> map) {
        if (map != null) {
            // Copies the map so later changes by the caller do not alter the stored headers; a
            // null map clears them.
            map = new HashMap<String, String>(map);
        }
        RiskManager.extraHeaders = map;
    }

    @Override
    public void updateAppList(final Collection<PackageInfo> collection) throws DXRiskErrorException {
        // A null or empty collection returns at once, leaving the previous list and the saved
        // value in place.
        if (collection == null || collection.isEmpty()) {
            return;
        }
        // TreeSet drops duplicate names and sorts them, so the joined value does not depend on
        // input order: packages c, a, a join to a then c with the separator between.
        final TreeSet<String> set = new TreeSet<String>();
        this.installedPackages = new ArrayList<PackageInfo>(collection);
        for (final PackageInfo info : collection) {
            set.add(info.packageName);
        }
        final String join = StringUtils.join(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x211).toString(), set);
        // The two checks are exclusive and ordered: if the first package is present, the second is
        // not checked. Either match reports through e513ceb, with 8 and 32 or 8 and 33, instead of
        // starting the scan.
        if (set.contains(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x25f).toString())) {
            NativeBridge.e513ceb(8, 32, StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0xe4).toString());
        } else if (set.contains(StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0xbd).toString())) {
            NativeBridge.e513ceb(8, 33, StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x143).toString());
        } else {
            // The scan runs on a new thread over installedPackages; because later updates replace
            // that list rather than change it, the running task is not affected by them.
            new Thread(new PackageScanTask(this.installedPackages)).start();
        }
        // Runs on every branch, so the joined names are saved under the key that intersectPackages
        // reads.
        final String key = StringDecoder.decode(RiskManager.encodedStrings, "com/dx/mobile/risk/a/u".length() ^ 0x18a).toString();
        NativeBridge.eda9fef(this.nativeHandle, key, join);
    }
    
    static {
        // INSTANCE exists as soon as the class initializes, before getInstance has done any setup.
        RiskManager.INSTANCE = new RiskManager();
        RiskManager.initialized = false;
        RiskManager.initStarted = false;
    }

    /**
     * Table read by StringDecoder.decode, with a second argument computed from the length of a
     * fixed literal XOR a per-call constant; call sites passing the same constant, such as the
     * shared key and separator, get the same text.
     */
    private static final String encodedStrings = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~RFhSaXNrLXY3XzVfNXJfYzhlODllZTM=~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~djdfNV81cl9jOGU4OWVlMw==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfNV81cl9jOGU4OWVlMw==~S0VZX0RFTEFZX01TX1RJTUU=~LA==~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~ZmFpbCB0byBsb2FkIERYUmlzay12N181XzVyX2M4ZTg5ZWUzLCB0aGUgc2RrIG5vdCBwcm90ZWN0ZWQgPw==~RFhSaXNrQ29tbS12N181XzVyX2M4ZTg5ZWUz~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";
}
