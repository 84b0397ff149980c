/*
 * Pairs a package's name with its version name, both kept in public fields that the constructor
 * fills.
 */
package com.dx.mobile.risk.core;

/**
 * One package listed by DeviceInfo.getAppList.
 */
public class InstalledApp {
    public String packageName;
    public String versionName;

    public InstalledApp(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }
}
