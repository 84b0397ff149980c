package com.dx.mobile.risk;

/**
 * Receives the events the engine raises for a situation, once setSituationEventHandler has turned
 * delivery on.
 */
public interface RiskSituationEventHandler {

    /**
     * updateThirdPartSDKData raises type 1000, code 7, with the data as text.
     */
    void onEvent(RiskSituation situation, int type, int code, String data);
}
