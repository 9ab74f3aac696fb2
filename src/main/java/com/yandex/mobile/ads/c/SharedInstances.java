/*
 * Lazily builds shared objects for the whole process: a started Volley RequestQueue backed by a
 * disk cache, an ImageLoader over that queue, the smaller screen dimension, and a bitmap LruCache
 * sized in kilobytes. Each getter uses double-checked locking on the one LOCK with volatile
 * fields, so only the first caller builds each value and later callers read it without locking.
 * getImageLoader takes its queue, screen size and bitmap cache from the other three getters. Once
 * a value exists, the Context passed by later callers is not used.
 */
package com.yandex.mobile.ads.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Class providing access to a single shared instance of {@link RequestQueue} and {@link ImageLoader} across the whole process.
 */
public class SharedInstances {

    /**
     * All four getters share this monitor, so the first build of one value blocks the first build
     * of any other.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile, so the unlocked null check sees an object that another thread has fully built and
     * published.
     */
    private static volatile RequestQueue sRequestQueue;
    private static volatile ImageLoader sImageLoader;
    private static volatile Integer sMinScreenSize;
    private static volatile LruCache<String, Bitmap> sBitmapCache;

    public static RequestQueue getRequestQueue(final Context context) {
        if (sRequestQueue == null) {
            synchronized (LOCK) {
                if (sRequestQueue == null) {
                    VolleyLog.setTag("Yandex Mobile Ads");
                    VolleyLog.DEBUG = false;
                    HurlStack stack = new HurlStack();
                    BasicNetwork network = new BasicNetwork(stack);

                    File cacheDirectory = context.getExternalCacheDir();
                    // Falls back to the internal cache directory when there is no external one, or
                    // when external storage is removable and not mounted.
                    if (cacheDirectory == null ||
                            (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())) {
                        cacheDirectory = context.getCacheDir();
                    }
                    final File cacheDir = new File(cacheDirectory.getPath() + File.separator + "mobileads-volley-cache");
                    // e.a gives a fiftieth of the disk holding cacheDir, kept between this 10 MiB
                    // floor and 100 MiB. For example, a 32 GiB disk yields about 655 MiB, so 100
                    // MiB is used.
                    final long cacheSize = com.yandex.mobile.ads.e.e.a(cacheDir, 10485760L);
                    final DiskBasedCache cache = new DiskBasedCache(cacheDir, (int) cacheSize);

                    // The last argument gives Volley a single network dispatcher thread, so
                    // network requests run one at a time.
                    final RequestQueue queue = new RequestQueue(cache, network, 1);
                    // The queue is started once here, before it is published, so callers always
                    // receive it already running.
                    queue.start();
                    sRequestQueue = queue;
                }
            }
        }

        return sRequestQueue;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static ImageLoader getImageLoader(final Context context) {
        if (sImageLoader == null) {
            synchronized (LOCK) {
                if (sImageLoader == null) {
                    // The nested getRequestQueue, getMinScreenSize and getBitmapCache calls re-enter
                    // the same monitor, which Java allows, so this cannot deadlock.
                    final RequestQueue queue = getRequestQueue(context);
                    final Integer minScreenSize = getMinScreenSize(context);
                    final LruCache<String, Bitmap> bitmapCache = getBitmapCache(context);

                    // The loader's in-memory cache is the shared LruCache from getBitmapCache, keyed
                    // by URL.
                    sImageLoader = new b_2(queue, minScreenSize, new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(final String url) {
                            return bitmapCache.get(url);
                        }

                        @Override
                        public void putBitmap(final String url, final Bitmap bitmap) {
                            bitmapCache.put(url, bitmap);
                        }
                    });
                }
            }
        }

        return sImageLoader;
    }

    public static Integer getMinScreenSize(Context context) {
        if (sMinScreenSize == null) {
            synchronized (LOCK) {
                if (sMinScreenSize == null) {
                    final Point size = com.yandex.mobile.ads.e.f.i(context);
                    // Takes the smaller of the two dimensions, e.g. 1080 for a 1080 by 1920 size.
                    sMinScreenSize = Math.min(size.x, size.y);
                }
            }
        }
        return sMinScreenSize;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static LruCache<String, Bitmap> getBitmapCache(Context context) {

        if (sBitmapCache == null) {
            synchronized (LOCK) {
                if (sBitmapCache == null) {
                    // Capacity is in kilobytes: e.a returns an eighth of the maximum heap, at
                    // least 5120. For example, a 256 MiB heap gives 262144 / 8 = 32768.
                    final int maxKilobytes = com.yandex.mobile.ads.e.e.a(context, 5120);

                    sBitmapCache = new LruCache<String, Bitmap>(maxKilobytes) {

                        @Override
                        protected int sizeOf(final String key, final Bitmap value) {
                            // Weighs entries in kilobytes to match the kilobyte capacity, so
                            // eviction tracks bitmap memory.
                            return sizeInKilobytes(key, value);
                        }

                        protected int sizeInKilobytes(final String key, final Bitmap value) {
                            if (value != null) {
                                // Integer division rounds down: a 40000-byte bitmap counts as 39,
                                // and one under 1024 bytes counts as 0.
                                return value.getByteCount() / 1024;
                            } else {
                                return super.sizeOf(key, value);
                            }
                        }
                    };
                }
            }
        }

        return sBitmapCache;
    }

}
