/*
 * Drives two platform-fed features through Robolectric shadows and reads their effect back from a
 * token: phone call states from the shadow TelephonyManager, and location fixes that reach the
 * engine only once privacy bit 0x800 is allowed. After each event the main looper is idled, so
 * queued callbacks run before the token is read.
 */
package com.dx.mobile.risk.core;

import static com.dx.mobile.risk.core.SdkTestSupport.start;
import static com.dx.mobile.risk.core.SdkTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dx.mobile.risk.RiskApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallStateAndPolicyTest {

    @Test
    public void callsRaiseTheCountATokenCarries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RiskApp risk = start().getRiskApp("shop");
        risk.init(null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Four states go in, and two of them are OFFHOOK.
        for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK }) {
            shadowOf(telephony).setCallState(state);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count ends at 2 after four state changes, so not every change adds a call.
        assertEquals(2, token(risk).getInt("calls"));
    }

    /**
     * Only the latitude is set, because the asserts read that value back, and a NaN latitude makes
     * the listener fail.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void privacyBitFollowsLocationIntoToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RiskManager sdk = start();
        RiskApp risk = sdk.getRiskApp("shop");
        risk.init(null);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is granted, but only bit 0x1 is allowed, so the fix must stay out of
        // the token.
        risk.setAllowPrivacyList(0x1);
        shadowOf(locations).simulateLocation(fix(1.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(token(risk).has("location"));

        // 0x801 keeps 0x1 and adds 0x800. It is set twice to show that RiskPolicy registers one
        // listener per context: with two listeners, the NaN fix below would reach the filter
        // twice, not once.
        risk.setAllowPrivacyList(0x801);
        risk.setAllowPrivacyList(0x801);
        shadowOf(locations).simulateLocation(fix(2.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.5, token(risk).getJSONObject("location").getDouble("latitude"), 0);
        assertEquals(0x801, token(risk).getLong("privacy"));

        // A listener failure goes through handleProxyException, and so through the filter.
        List<Throwable> seen = new ArrayList<>();
        // Returning null swallows the failure, as ProxyExceptionFilter defines, so idling the
        // looper does not throw. The method name shows that the failure came from the proxied
        // onLocationChanged.
        sdk.exceptionFilter = (t, proxy, target, method, args) -> {
            seen.add(t);
            assertEquals("onLocationChanged", method.getName());
            return null;
        };
        // A NaN latitude cannot go into the fix's JSON, so the listener throws JSONException, and
        // the filter records it.
        shadowOf(locations).simulateLocation(fix(Double.NaN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertTrue(seen.get(0) instanceof JSONException);
        // With no filter set, the failure is no longer swallowed and escapes when the looper runs
        // the listener.
        sdk.exceptionFilter = null;
        shadowOf(locations).simulateLocation(fix(Double.NaN));
        // The thrown object wraps the JSONException, so the test checks the cause's class, not the
        // thrown class.
        Throwable failure = assertThrows(Throwable.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertSame(JSONException.class, failure.getCause().getClass());
    }
}
