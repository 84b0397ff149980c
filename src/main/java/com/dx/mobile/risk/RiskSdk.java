package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import java.util.Collection;
import java.util.Map;

/**
 * What an app holds after RiskManager.getInstance: the per-app entry point and the settings shared
 * by every app id.
 */
public abstract class RiskSdk {

    public abstract RiskApp getRiskApp(String appId);

    /**
     * Applies to every app id; bit 0x800 makes the SDK follow device location.
     */
    public abstract void setAllowPrivacyList(long allow) throws DXRiskErrorException;

    public abstract void setExtraHeaders(Map<String, String> extraHeaders);

    public abstract void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException;
}
