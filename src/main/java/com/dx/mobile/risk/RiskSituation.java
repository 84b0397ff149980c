/*
 * Declares the calls on one app id's situation: report scheduling, now or after a delay in
 * milliseconds and with or without extra data, scene marks, an event handler, third-party data,
 * and the way back to its RiskApp.
 */
package com.dx.mobile.risk;

import java.util.Map;

/**
 * The situation of one app id: reports, scenes, events and third-party data.
 */
public interface RiskSituation {

    void scheduleUpdateSituation();

    void scheduleUpdateSituation(Map<String, String> data);

    void scheduleUpdateSituation(long delayMSec, Map<String, String> data);

    void scheduleUpdateSituation(long delayMSec);

    void beginScene(String scene) throws DXRiskErrorException;

    void endScene() throws DXRiskErrorException;

    void setSituationEventHandler(RiskSituationEventHandler handler);

    void updateThirdPartSDKData(String sdkData) throws DXRiskErrorException;

    RiskApp getRiskApp();
}
