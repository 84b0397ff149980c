/*
 * Exercises RiskAppSituation, which serves as both RiskApp and RiskSituation, through
 * SdkTestSupport. It covers tokens read back as JSON, degrade tokens, business signs, delayed
 * situation reports, scenes kept in PrefsStore, event delivery, and the server list flow through
 * RiskServer. Calls that may not run on the main thread go through onWorker or the token helper.
 * Every test begins with start(), so only what PrefsStore keeps carries from one start to the
 * next.
 */
package com.dx.mobile.risk.core;

import static com.dx.mobile.risk.core.SdkTestSupport.onWorker;
import static com.dx.mobile.risk.core.SdkTestSupport.start;
import static com.dx.mobile.risk.core.SdkTestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSituation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiskAppSituationTest {

    /** PrefsStore's key for the latest scene, the default scene and the end mark, hidden. */
    private static final String SCENE_KEY = "c2NlbmU=";
    private static final String DEFAULT_SCENE = "ZGVmYXVsdA==";
    private static final String END_MARK = "LWVuZA==";

    @Test
    public void getTokenWorksOnWorkerOnlyAndNeedsInit() throws Exception {
        RiskApp app = start().getRiskApp("shop");
        // Before init, getToken does not throw on a worker: it returns null and leaves a non-zero
        // latest error.
        assertNull(onWorker(app::getToken));
        assertNotEquals(0, app.getLatestError());
        app.init(null);
        // After init, a direct call from the test thread still throws, while the helper call below
        // succeeds and clears the latest error to 0.
        assertThrows(DXRiskErrorException.class, app::getToken);
        JSONObject first = token(app);
        assertEquals(0, app.getLatestError());
        assertEquals("shop", first.getString("appId"));
        assertEquals("robolectric", first.getJSONObject("device").getString("model"));
        // Two tokens in a row differ, so a token is not fixed by the app id and the device alone.
        assertNotEquals(first.toString(), token(app).toString());
    }

    @Test
    public void degradeTokenIsRecognisedOnlyForItsOwnApp() throws Exception {
        RiskManager sdk = start();
        RiskApp shop = sdk.getRiskApp("shop");
        RiskApp bank = sdk.getRiskApp("bank");
        shop.init(null);
        bank.init(null);
        // getDegradeToken refuses the test thread just as getToken does, so the next call uses a
        // worker.
        assertThrows(DXRiskErrorException.class, () -> shop.getDegradeToken(null));
        String degrade = onWorker(() -> shop.getDegradeToken(null));
        assertTrue(shop.isDegradeToken(degrade));
        // A degrade token is recognised only by the app id that issued it, even though both apps
        // share one SDK.
        assertFalse(bank.isDegradeToken(degrade));
        assertFalse(shop.isDegradeToken(onWorker(shop::getToken)));
        // A full token from the same app, and the empty string, are both rejected.
        assertFalse(shop.isDegradeToken(""));
    }

    @Test
    public void businessSignIsMd5OfItsInputs() throws Exception {
        RiskManager sdk = start();
        RiskApp app = sdk.getRiskApp("shop");
        // Before init, a sign comes back as null instead of an exception.
        assertNull(app.generateBusinessSign("order-1", null));
        app.init(null);
        String sign = app.generateBusinessSign("order-1", null);
        assertTrue(sign.matches("[0-9a-f]{32}"));
        assertEquals(sign, app.generateBusinessSign("order-1", null));
        assertNotEquals(sign, app.generateBusinessSign("order-2", null));
        assertNotEquals(sign, app.generateBusinessSign("order-1", Collections.singletonMap("k", "v")));
        // The sign is 32 lowercase hex digits and depends on both the text and the headers. An
        // empty text raises IllegalStateException, not DXRiskErrorException.
        assertThrows(IllegalStateException.class, () -> app.generateBusinessSign("", null));
    }

    @Test
    public void situationReportsRunAfterTheirDelay() throws Exception {
        RiskApp app = start().getRiskApp("shop");
        app.init(null);
        RiskSituation situation = app.getRiskSituation();
        assertSame(app, situation.getRiskApp());
        situation.scheduleUpdateSituation();
        situation.scheduleUpdateSituation(Collections.singletonMap("k", "v"));
        // The int literal selects the delay overload, so this report waits 5000 ms, while the two
        // calls before it are due at once.
        situation.scheduleUpdateSituation(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // A plain idle runs only the two reports that are already due.
        assertEquals(2, token(app).getInt("reports"));
        // Once the clock moves 5 s, the delayed report runs, and the count reaches 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, token(app).getInt("reports"));
    }

    @Test
    public void scenesSurviveInPrefsStore() throws Exception {
        RiskApp app = start().getRiskApp("shop");
        app.init(null);
        RiskSituation situation = app.getRiskSituation();
        situation.beginScene("pay");
        assertEquals("pay", token(app).getString("scene"));
        assertEquals("pay", PrefsStore.getStoredString(SCENE_KEY));

        // A new start reads the scene back from PrefsStore, and endScene appends END_MARK to "pay"
        // rather than starting from nothing.
        app = start().getRiskApp("shop");
        app.init(null);
        app.getRiskSituation().endScene();
        assertEquals("pay" + END_MARK, token(app).getString("scene"));
        // An empty scene name is replaced by DEFAULT_SCENE, both in the token and in PrefsStore.
        app.getRiskSituation().beginScene("");
        assertEquals(DEFAULT_SCENE, token(app).getString("scene"));
        assertEquals(DEFAULT_SCENE, PrefsStore.getStoredString(SCENE_KEY));
    }

    @Test
    public void eventsReachHandlersOnceDeliveryIsOn() {
        RiskManager sdk = start();
        RiskSituation situation = sdk.getRiskApp("shop").getRiskSituation();
        sdk.getRiskApp("bank");
        List<String> events = new ArrayList<>();
        // No handler is set yet, so this data reaches no one, and it is not replayed later: the
        // list below holds only the later event.
        situation.updateThirdPartSDKData("before");
        // A null handler is refused with an exception.
        assertThrows(DXRiskErrorException.class, () -> situation.setSituationEventHandler(null));
        situation.setSituationEventHandler((s, type, code, data) -> {
            assertSame(situation, s);
            events.add(type + "/" + code + "/" + data);
        });
        situation.updateThirdPartSDKData("sdk-data");
        // The handler gets the situation itself as the source, with type 1000, code 7 and the data
        // unchanged.
        assertEquals(Arrays.asList("1000/7/sdk-data"), events);
        assertThrows(DXRiskErrorException.class, () -> situation.updateThirdPartSDKData(""));
    }

    @Test
    public void serverListFromAReportIsSavedAndAChangedVersionSchedulesAFollowUp() throws Exception {
        RiskManager sdk = start();
        RiskAppSituation app = sdk.getRiskApp("shop");
        app.init(null);
        app.updateAppList(Collections.singleton(RiskManagerTest.pkg("x.app", null)));
        // This response, with its encoded action, is refused with DXRiskErrorException.
        JSONObject refused = new JSONObject().put("YWN0aW9u", "dXBkYXRlUmlza0xpc3Q=");
        assertThrows(DXRiskErrorException.class, () -> app.handleServerResponse(refused));
        // RiskServer keeps what is published, so the finally block clears it for the tests that
        // run after this one.
        RiskServer.publish("v1", "x.app");
        try {
            app.scheduleUpdateSituation();
            shadowOf(Looper.getMainLooper()).idle();
            // After the first report, the value NativeBridge.ef13fa9 returns for this handle and
            // key is the published package name, so the list from the report was saved with the
            // engine.
            assertEquals("x.app", NativeBridge.ef13fa9(sdk.nativeHandle, "cmlza0FwcExpc3Q="));
            assertEquals(1, token(app).getInt("reports"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Version v1 is new to the app, so a follow-up report comes 10 s after the first one.
            assertEquals(2, token(app).getInt("reports"));
            app.scheduleUpdateSituation();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            // The version has not changed, so the third report brings no follow-up, even across 20
            // s.
            assertEquals(3, token(app).getInt("reports"));
        } finally {
            RiskServer.publish(null, null);
        }
    }
}
