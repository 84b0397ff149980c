package com.dx.mobile.risk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.core.RiskManager;
import com.dx.mobile.risk.core.RiskServer;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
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

    /**
     * Runs the call on a new thread and waits for its result, because getToken and getDegradeToken
     * throw on the main thread.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void run() throws Exception {
        // The host's part: an install puts the native libraries in the app's native library dir.
        Application app = RuntimeEnvironment.getApplication();
        // Points the native library dir at the JVM library path, so the engine is found where an
        // install would have put it.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");

        RiskSdk sdk = RiskManager.getInstance(app);
        RiskApp riskApp = sdk.getRiskApp("example-app");
        Map<String, String> headers = Collections.singletonMap("channel", "example");
        // init must come first; before it, getToken returns null and getLatestError turns
        // non-zero.
        riskApp.init(headers);

        String token = onWorker(riskApp::getToken);
        System.out.println("token: " + token);
        String degradeToken = onWorker(() -> riskApp.getDegradeToken(headers));
        System.out.println("degrade token: " + degradeToken);
        System.out.println("isDegradeToken(degrade token): " + riskApp.isDegradeToken(degradeToken));
        System.out.println("isDegradeToken(token): " + riskApp.isDegradeToken(token));
        System.out.println("business sign: " + riskApp.generateBusinessSign("order-42", headers));

        RiskSituation situation = riskApp.getRiskSituation();
        // Between beginScene and endScene, tokens carry the scene name.
        situation.beginScene("checkout");
        System.out.println("token in scene: " + onWorker(riskApp::getToken));
        situation.endScene();
        System.out.println("token after scene: " + onWorker(riskApp::getToken));

        // Setting a handler turns event delivery on, so events raised before this line reach no
        // handler.
        situation.setSituationEventHandler((s, type, code, data) ->
                System.out.println("event: " + type + " " + code + " " + data));
        situation.updateThirdPartSDKData("partner-data");
        System.out.println("latest error: " + riskApp.getLatestError());

        // The app reports its installed packages; the risk server publishes a list version naming
        // one, so the SDK follows the next report with one of its own 10 s later.
        PackageInfo ownPackage = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        riskApp.updateAppList(Collections.singleton(ownPackage));
        RiskServer.publish("list-1", ownPackage.packageName);
        situation.scheduleUpdateSituation();
        // Idles 11 s, not 10, so the follow-up report scheduled 10 s out has already run when the
        // token is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        String reportedToken = onWorker(riskApp::getToken);
        System.out.println("reports: " + new JSONObject(reportedToken).getInt("reports"));
    }
}
