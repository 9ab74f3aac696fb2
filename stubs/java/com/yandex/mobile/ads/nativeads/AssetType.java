// Stand-in for the ad SDK's asset types.
package com.yandex.mobile.ads.nativeads;

public final class AssetType {

    /**
     * What a text asset holds: words to show, or a number such as a rating.
     */
    public enum Kind {
        TEXT,
        NUMBER
    }
}
