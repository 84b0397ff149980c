/*
 * Checks the APK files of installed packages with ApkSignatureChecker. It reports the first hit
 * through NativeBridge.e513ceb, tagged with a decoded prefix plus the package name, and then
 * stops.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.io.File;
import java.util.List;

public class PackageScanTask implements Runnable {

    public final List<PackageInfo> packages;
    private static final String ENCODED_TAG = "bWFnaXNrIHN0dWIg~";

    public PackageScanTask(List<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void run() {
        // Only the first 500 packages are scanned, and subList is a view over the caller's list.
        List<PackageInfo> limitedPackages = packages.size() > 500
                ? packages.subList(0, 500)
                : packages;
        for (PackageInfo info : limitedPackages) {
            // Any exception for one package, such as an unreadable APK or a null applicationInfo,
            // is swallowed and the scan moves on.
            try {
                File apkFile = new File(info.applicationInfo.sourceDir);
                if (ApkSignatureChecker.isKnownPackage(apkFile)) {
                    NativeBridge.e513ceb(8, 32, StringDecoder.decode(ENCODED_TAG, "com/dx/mobile/risk/a/o".length() ^ 0x16).toString() + info.packageName);
                    break;
                }
            } catch (Exception ignored) {
            }
        }
    }
}
