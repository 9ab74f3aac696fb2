// Stand-in for the ad SDK's image asset.
package com.yandex.mobile.ads.nativeads.model;

public class ImageAsset {

    private final String url;

    public ImageAsset(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
