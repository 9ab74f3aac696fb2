// Stand-in for the ad SDK's copy of Volley's ImageLoader; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class k extends ImageLoader {

    public k(r queue, final b cache) {
        super(queue, new ImageCache() {
            @Override
            public Bitmap getBitmap(String cacheKey) {
                return cache.a(url(cacheKey));
            }

            @Override
            public void putBitmap(String cacheKey, Bitmap bitmap) {
                cache.a(url(cacheKey), bitmap);
            }
        });
    }

    /**
     * The URL of Volley's cache key ("#W<width>#H<height>#S<scale type><url>"): the cache is keyed
     * by URL.
     */
    private static String url(String cacheKey) {
        return cacheKey.replaceFirst("^#W\\d+#H\\d+#S\\d+", "");
    }

    /**
     * In-memory bitmap cache keyed by URL (Volley's ImageCache).
     */
    public interface b {
        Bitmap a(String url);

        void a(String url, Bitmap bitmap);
    }
}
