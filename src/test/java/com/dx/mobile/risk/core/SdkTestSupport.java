/*
 * Resets RiskManager between tests: start clears its static flags, instance and extra headers,
 * points nativeLibraryDir at java.library.path and calls getInstance; onWorker runs a callable on
 * a new thread and blocks for its result, which token parses as JSON.
 */
package com.dx.mobile.risk.core;

import android.app.Application;

import com.dx.mobile.risk.RiskApp;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK afresh, as a new process would, with the stand-in libraries installed where the
 * build put them.
 */
final class SdkTestSupport {

    static RiskManager start() {
        RiskManager.initialized = false;
        RiskManager.initStarted = false;
        RiskManager.INSTANCE = new RiskManager();
        RiskManager.extraHeaders = null;
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        return (RiskManager) RiskManager.getInstance(app);
    }

    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get rethrows any failure of the callable wrapped in ExecutionException, so the calling
        // test fails with it.
        return task.get();
    }

    static JSONObject token(RiskApp app) throws Exception {
        String token = onWorker(app::getToken);
        return new JSONObject(token);
    }
}
