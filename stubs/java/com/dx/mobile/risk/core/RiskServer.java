/*
 * Stand-in for the risk server that the real engine reports situations to. It keeps the risk-app
 * list that the server side publishes, and answers a situation report with that list in the reply
 * form that RiskAppSituation.handleServerResponse reads.
 */
package com.dx.mobile.risk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiskServer {

    /** The reply's action key, its update action and its package-array key, in hidden form. */
    private static final String ACTION_KEY = "YWN0aW9u";
    private static final String UPDATE_ACTION = "dXBkYXRlUmlza0xpc3Q=";
    private static final String PACKAGES_KEY = "YXJncw==";

    private static String version;
    private static String packageList;

    /**
     * Publishes a list version and its package list, as the server's operator does; a null
     * version withdraws the list.
     */
    public static synchronized void publish(String listVersion, String packages) {
        version = listVersion;
        packageList = packages;
    }

    /**
     * The reply to a situation report: the published list, or null when nothing is published.
     */
    static synchronized JSONObject reply() throws JSONException {
        if (version == null) {
            return null;
        }
        return new JSONObject().put(ACTION_KEY, UPDATE_ACTION)
                .put(PACKAGES_KEY, new JSONArray().put(version).put(packageList));
    }
}
