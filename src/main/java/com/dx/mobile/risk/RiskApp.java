/*
 * Declares what an app does with one app id after RiskSdk.getRiskApp hands it out: init with extra
 * headers, then full or degrade tokens, a check for degrade tokens, business signs over a text,
 * the latest error code, and links back to the id's situation and the owning SDK.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import java.util.Collection;
import java.util.Map;

/**
 * One app id: its initialisation, tokens and business signs.
 */
public interface RiskApp {

    String getAppId();

    void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException;

    void setAllowPrivacyList(long allow) throws DXRiskErrorException;

    void init(Map<String, String> extraHeaders);

    String getDegradeToken(Map<String, String> extraHeaders) throws DXRiskErrorException;

    String getToken(Map<String, String> extraHeaders) throws DXRiskErrorException;

    String getToken() throws DXRiskErrorException;

    boolean isDegradeToken(String token);

    RiskSituation getRiskSituation() throws DXRiskErrorException;

    String generateBusinessSign(String text, Map<String, String> extraHeaders) throws DXRiskErrorException;

    int getLatestError();

    RiskSdk getRiskSdk();
}
