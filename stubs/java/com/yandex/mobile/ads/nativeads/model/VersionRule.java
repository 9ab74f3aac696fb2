// Stand-in for the ad SDK's installed-package rule: a package and its version code bounds.
package com.yandex.mobile.ads.nativeads.model;

public class VersionRule {

    private final String packageName;
    private final String minVersion;
    private final String maxVersion;

    public VersionRule(String packageName, String minVersion, String maxVersion) {
        this.packageName = packageName;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }
}
