// Stand-in for the ad SDK's image factory; takes the bitmaps from the shared image cache.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.graphics.Bitmap;

import com.yandex.mobile.ads.c.SharedInstances;
import com.yandex.mobile.ads.nativeads.model.ImageAsset;

public class ImageFactory {

    private final Context context;

    public ImageFactory(Context context) {
        this.context = context;
    }

    /**
     * The bitmap that the shared image loader cached for the asset's URL, or null if it has none
     * yet.
     */
    public Bitmap decode(ImageAsset imageAsset) {
        return SharedInstances.getBitmapCache(context).get(imageAsset.getUrl());
    }
}
