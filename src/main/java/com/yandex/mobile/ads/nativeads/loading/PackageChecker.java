/*
 * Tests a version rule against the device. The rule matches when its package is installed and the
 * installed versionCode lies within the rule's inclusive minimum and maximum.
 */
package com.yandex.mobile.ads.nativeads.loading;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yandex.mobile.ads.AdUtils;
import com.yandex.mobile.ads.nativeads.model.VersionRule;

import java.lang.ref.WeakReference;

public class PackageChecker {

    private final WeakReference<Context> contextRef;

    public PackageChecker(Context context) {
        // Held weakly, and once the context is collected no rule matches.
        contextRef = new WeakReference<Context>(context);
    }

    public boolean matchesInstalledVersion(VersionRule rule) {
        boolean isAppropriateVersion = false;
        Context context = contextRef.get();
        if (context != null && rule != null) {
            String packageName = rule.getPackageName();
            // Bounds that don't parse fall back to 0 and Integer.MAX_VALUE, which opens that side.
            // For example, min "10", no max and installed 12 gives a match.
            int minVersion = AdUtils.parseIntOr(rule.getMinVersion(), 0);
            int maxVersion = AdUtils.parseIntOr(rule.getMaxVersion(), Integer.MAX_VALUE);
            // Any exception from the lookup, not only a missing package, yields false.
            try {
                PackageManager packageManager = context.getPackageManager();
                int flags = 0;
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
                int versionCode = packageInfo.versionCode;
                if (minVersion <= versionCode && versionCode <= maxVersion) {
                    isAppropriateVersion = true;
                }
            } catch (Exception e) {
                // package not installed: treated as no match
            }
        }
        return isAppropriateVersion;
    }
}
