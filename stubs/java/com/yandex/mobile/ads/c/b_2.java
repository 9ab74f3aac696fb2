// Stand-in for the ad SDK's image loader; Volley's ImageLoader that decodes no larger than the
// shorter screen side and keys its bitmap cache by URL.
package com.yandex.mobile.ads.c;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class b_2 extends ImageLoader {

    private final int maxSize;

    public b_2(RequestQueue queue, Integer maxSize, final ImageCache cache) {
        super(queue, new ImageCache() {
            @Override
            public Bitmap getBitmap(String cacheKey) {
                return cache.getBitmap(url(cacheKey));
            }

            @Override
            public void putBitmap(String cacheKey, Bitmap bitmap) {
                cache.putBitmap(url(cacheKey), bitmap);
            }
        });
        this.maxSize = maxSize;
    }

    /**
     * The URL of Volley's cache key ("#W<width>#H<height>#S<scale type><url>"): the cache is keyed
     * by URL.
     */
    private static String url(String cacheKey) {
        return cacheKey.replaceFirst("^#W\\d+#H\\d+#S\\d+", "");
    }

    @Override
    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        return get(requestUrl, imageListener, maxSize, maxSize);
    }
}
