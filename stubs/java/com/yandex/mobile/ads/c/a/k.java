// Stand-in for the ad SDK's copy of Volley's ImageLoader; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class k extends ImageLoader {

    public k(r queue, final b cache) {
        super(queue, new ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.a(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.a(url, bitmap);
            }
        });
    }

    /**
     * In-memory bitmap cache keyed by URL (Volley's ImageCache).
     */
    public interface b {
        Bitmap a(String url);

        void a(String url, Bitmap bitmap);
    }
}
