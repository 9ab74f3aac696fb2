// Stand-in for the ad SDK's text asset.
package com.yandex.mobile.ads.nativeads.model;

import com.yandex.mobile.ads.nativeads.AssetType;

public class TextAsset {

    private final AssetType.Kind type;
    private final String text;

    public TextAsset(AssetType.Kind type, String text) {
        this.type = type;
        this.text = text;
    }

    public AssetType.Kind getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
