package com.dx.mobile.risk.example;

import android.app.Application;

import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.core.RiskManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK used as an app uses it, on Robolectric as the host. Run by the README's example command,
 * not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkExample {

    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void run() throws Exception {
        // The host's part: an install puts the native libraries in the app's native library dir.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");

        RiskSdk sdk = RiskManager.getInstance(app);
        RiskApp riskApp = sdk.getRiskApp("example-app");
        Map<String, String> headers = Collections.singletonMap("channel", "example");
        riskApp.init(headers);

        String token = onWorker(riskApp::getToken);
        System.out.println("token: " + token);
        String degradeToken = onWorker(() -> riskApp.getDegradeToken(headers));
        System.out.println("degrade token: " + degradeToken);
        System.out.println("isDegradeToken(degrade token): " + riskApp.isDegradeToken(degradeToken));
        System.out.println("isDegradeToken(token): " + riskApp.isDegradeToken(token));
        System.out.println("business sign: " + riskApp.generateBusinessSign("order-42", headers));

        RiskSituation situation = riskApp.getRiskSituation();
        situation.beginScene("checkout");
        System.out.println("token in scene: " + onWorker(riskApp::getToken));
        situation.endScene();
        System.out.println("token after scene: " + onWorker(riskApp::getToken));

        situation.setSituationEventHandler((s, type, code, data) ->
                System.out.println("event: " + type + " " + code + " " + data));
        situation.updateThirdPartSDKData("partner-data");
        System.out.println("latest error: " + riskApp.getLatestError());
    }
}
