/*
 * Checks RiskManager's startup, per-id RiskApp objects, header checks and merging, saved package
 * lists and proxy failure handling, under Robolectric so a real Application is at hand. Most tests
 * begin with start, which clears RiskManager's static state and builds a new singleton, so no test
 * relies on another's leftovers. Tokens are fetched on a worker thread through onWorker and read
 * back as JSON so assertions can look inside their headers. Tests write package-private statics
 * such as initialized, extraHeaders and exceptionFilter directly, so they must stay in this
 * package.
 */
package com.dx.mobile.risk.core;

import static com.dx.mobile.risk.core.SdkTestSupport.start;
import static com.dx.mobile.risk.core.SdkTestSupport.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.LocationListener;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RiskManagerTest {

    /** The one header key validateExtraHeaders checks, in its hidden form. */
    private static final String DELAY_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";
    /** The separator of saved package lists, in its hidden form. */
    private static final String SEPARATOR = "LA==";

    @Test
    public void getInstanceRefusesNullContextAndMissingLibraryThenStarts() throws Exception {
        // With initialized cleared, getInstance takes the startup path, where a null context is
        // refused.
        RiskManager.initialized = false;
        assertThrows(DXRiskErrorException.class, () -> RiskManager.getInstance(null));

        // Clearing initStarted lets startup run again, and an empty library folder makes loading
        // fail; the test expects that UnsatisfiedLinkError as the cause, its message a fixed
        // hidden string.
        RiskManager.initStarted = false;
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        DXRiskErrorException e = assertThrows(DXRiskErrorException.class, () -> RiskManager.getInstance(app));
        assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        assertEquals("RFhSaXNrQ29tbS12N181XzVyX2M4ZTg5ZWUz", e.getCause().getMessage());

        // After a successful start, getInstance(null) returns the running singleton, so null is
        // refused only before startup.
        RiskManager sdk = start();
        assertSame(RiskManager.INSTANCE, sdk);
        assertSame(RuntimeEnvironment.getApplication(), sdk.context);
        assertNotEquals(0L, sdk.nativeHandle);
        assertSame(sdk, RiskManager.getInstance(null));
    }

    @Test
    public void getRiskAppKeepsOneObjectPerIdAndRefusesEmptyId() {
        RiskManager sdk = start();
        RiskApp app = sdk.getRiskApp("shop");
        // The same id gives back the very object, another id a new one, and each app points back
        // at the manager.
        assertSame(app, sdk.getRiskApp("shop"));
        assertNotSame(app, sdk.getRiskApp("bank"));
        assertSame(sdk, app.getRiskSdk());
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void initRefusesNonIntDelayHeader() throws Exception {
        RiskApp app = start().getRiskApp("shop");
        // A value such as soon is refused, and since that init fails, getToken afterwards gives
        // null.
        assertThrows(DXRiskErrorException.class, () -> app.init(Collections.singletonMap(DELAY_KEY, "soon")));
        assertNull(SdkTestSupport.onWorker(app::getToken));
        // A numeric value passes and reaches the token's headers unchanged, as the text 250.
        app.init(Collections.singletonMap(DELAY_KEY, "250"));
        assertEquals("250", token(app).getJSONObject("headers").getString(DELAY_KEY));
    }

    @Test
    public void mapToArrayLaysOutPairs() {
        // Null gives null. The LinkedHashMap fixes the order, so {a=1, b=2} flattens to a, 1, b,
        // 2.
        assertNull(RiskManager.mapToArray(null));
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        assertArrayEquals(new String[] { "a", "1", "b", "2" }, RiskManager.mapToArray(map));
    }

    @Test
    public void setExtraHeadersStoresACopyThatTokensCarry() throws Exception {
        RiskManager sdk = start();
        RiskApp app = sdk.getRiskApp("shop");
        app.init(Collections.singletonMap("channel", "web"));
        Map<String, String> headers = new HashMap<>();
        headers.put("channel", "store");
        headers.put("user", "u1");
        sdk.setExtraHeaders(headers);
        // Changing the caller's map after the call must not reach the stored headers, which still
        // say u1.
        headers.put("user", "u2");
        assertEquals("u1", RiskManager.extraHeaders.get("user"));
        // Init's headers win over the extra headers, and the call's own over both.
        assertEquals("web", token(app).getJSONObject("headers").getString("channel"));
        // The header passed to this call replaces the extra header u1, giving u3.
        String token = SdkTestSupport.onWorker(() -> app.getToken(Collections.singletonMap("user", "u3")));
        assertEquals("u3", new org.json.JSONObject(token).getJSONObject("headers").getString("user"));
        sdk.setExtraHeaders(null);
        assertNull(RiskManager.extraHeaders);
    }

    static PackageInfo pkg(String name, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.sourceDir = sourceDir;
        return info;
    }

    @Test
    public void updateAppListSavesSortedListThatIntersectReadsBack() throws Exception {
        RiskManager sdk = start();
        sdk.updateAppList(Collections.emptyList());
        assertTrue(sdk.intersectPackages("b.app").isEmpty());
        // The list is out of order and names b.app twice; the saved value is sorted with
        // duplicates dropped: a.app, then b.app, joined by the separator.
        sdk.updateAppList(Arrays.asList(pkg("b.app", "/missing.apk"), pkg("a.app", null), pkg("b.app", null)));
        assertEquals("a.app" + SEPARATOR + "b.app", NativeBridge.ef13fa9(sdk.nativeHandle, "Y2xpZW50Umlza0FwcExpc3Q="));
        // The query is split on the same separator and only saved names survive: c.app is dropped,
        // b.app kept.
        assertEquals(Collections.singleton("b.app"), sdk.intersectPackages("c.app" + SEPARATOR + "b.app"));
        assertTrue(sdk.intersectPackages("").isEmpty());
    }

    @Test
    public void updateAppListReportsKnownToolInsteadOfScanning() throws Exception {
        RiskManager sdk = start();
        List<String> events = new ArrayList<>();
        sdk.getRiskApp("shop").getRiskSituation().setSituationEventHandler((s, type, code, data) -> events.add(type + "/" + code + "/" + data));
        // Each of these two package names, sent alone, raises one event of type 8, with code 32
        // and then 33.
        sdk.updateAppList(Collections.singleton(pkg("Y29tLnRvcGpvaG53dS5tYWdpc2s=", null)));
        sdk.updateAppList(Collections.singleton(pkg("Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==", null)));
        assertEquals(Arrays.asList("8/32/Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk",
                "8/33/Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ="), events);
    }

    @Test
    public void backgroundScanSkipsPackagesItCannotRead() throws Exception {
        File small = File.createTempFile("small", ".apk");
        // Feeds the scan a package with no source path, an empty file named like an APK and a
        // missing path; the test passes if run throws nothing.
        new PackageScanTask(Arrays.asList(pkg("a", null), pkg("b", small.getPath()), pkg("c", "/missing.apk"))).run();
    }

    private static Object failThrough(RiskManager sdk, Throwable failure, Method method) throws Throwable {
        // Wraps the failure as reflection would, with null proxy, target and arguments.
        return sdk.handleProxyException(new InvocationTargetException(failure), null, null, method, null);
    }

    @Test
    public void handleProxyExceptionRethrowsFiltersAndSwallows() throws Throwable {
        RiskManager sdk = start();
        Method onLocation = LocationListener.class.getMethod("onLocationChanged", android.location.Location.class);
        Method run = Runnable.class.getMethod("run");
        IllegalStateException failure = new IllegalStateException();
        StackTraceElement[] trace = failure.getStackTrace();
        // With no filter, the failure is unwrapped and rethrown as the same object, its stack
        // trace untouched.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> failThrough(sdk, failure, run)));
        assertArrayEquals(trace, failure.getStackTrace());
        // An AbstractMethodError gives null for onLocationChanged but is rethrown for run, so the
        // outcome depends on the method.
        assertNull(failThrough(sdk, new AbstractMethodError(), onLocation));
        assertThrows(AbstractMethodError.class, () -> failThrough(sdk, new AbstractMethodError(), run));

        List<Object> seen = new ArrayList<>();
        sdk.exceptionFilter = (t, proxy, target, method, args) -> {
            seen.add(method);
            return t instanceof AbstractMethodError ? t : null;
        };
        // A null from the filter swallows the failure, and the call returns null.
        assertNull(failThrough(sdk, failure, run));
        // The filter returns the error for onLocationChanged, yet the call still gives null; seen
        // shows both calls reached the filter, in order.
        assertNull(failThrough(sdk, new AbstractMethodError(), onLocation));
        assertEquals(Arrays.asList(run, onLocation), seen);
        sdk.exceptionFilter = (t, proxy, target, method, args) -> {
            throw new RuntimeException();
        };
        // A filter that throws is set aside, and the original failure is rethrown unchanged.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> failThrough(sdk, failure, run)));
    }

    @Test
    public void reportEventRefusesEmptyNameAndBadHeaders() {
        RiskManager sdk = start();
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("", null, 0));
        // A delay header with a value such as x is refused here too, as in init.
        assertThrows(DXRiskErrorException.class, () -> sdk.reportEvent("shop", Collections.singletonMap(DELAY_KEY, "x"), 0));
    }
}
