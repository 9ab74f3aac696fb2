package com.yandex.mobile.ads.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import com.yandex.mobile.ads.c.a.k;
import com.yandex.mobile.ads.c.a.r;
import com.yandex.mobile.ads.c.a.v;

import java.io.File;

/**
 * Class providing access to a single shared instance of {@link r} and {@link k} across the whole process.
 */
public class e {

    /**
     * One lock guards the lazy creation of all four shared objects. The fields are volatile, so
     * the unlocked first check sees only fully built objects.
     */
    private static final Object a = new Object();
    private static volatile r b;
    private static volatile k c;
    private static volatile Integer d;
    private static volatile LruCache<String, Bitmap> e_3;

    public static r a(final Context context) {
        if (b == null) {
            synchronized (a) {
                if (b == null) {
                    v.a("Yandex Mobile Ads");
                    v.b = false;
                    c stack = new c();
                    com.yandex.mobile.ads.c.a.a_2 network = new com.yandex.mobile.ads.c.a.a_2(stack);

                    File cacheDirectory = context.getExternalCacheDir();
                    // Falls back to the internal cache dir when there is no external cache dir. It
                    // also does so when external storage is removable and not mounted.
                    if (cacheDirectory == null ||
                            (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())) {
                        cacheDirectory = context.getCacheDir();
                    }
                    final File cacheDir = new File(cacheDirectory.getPath() + File.separator + "mobileads-volley-cache");
                    final long cacheSize = com.yandex.mobile.ads.e.e.a(cacheDir, 10485760L);
                    // The long size is narrowed to int here.
                    final com.yandex.mobile.ads.c.a.f cache = new com.yandex.mobile.ads.c.a.f(cacheDir, (int) cacheSize);

                    final r queue = new r(cache, network, 1);
                    // The queue is started once here, before it is published, so callers always
                    // receive it already running.
                    queue.a();
                    b = queue;
                }
            }
        }

        return b;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static k b(final Context context) {
        if (c == null) {
            synchronized (a) {
                if (c == null) {
                    // The nested a, c and d calls re-enter the same monitor, which Java allows, so
                    // this cannot deadlock.
                    final r queue = a(context);
                    final Integer minScreenSize = c(context);
                    final LruCache<String, Bitmap> bitmapCache = d(context);

                    // The loader's in-memory cache is the shared LruCache from d, keyed by URL.
                    c = new b_2(queue, minScreenSize, new k.b() {
                        @Override
                        public Bitmap a(final String url) {
                            return bitmapCache.get(url);
                        }

                        @Override
                        public void a(final String url, final Bitmap bitmap) {
                            bitmapCache.put(url, bitmap);
                        }
                    });
                }
            }
        }

        return c;
    }

    public static Integer c(Context context) {
        if (d == null) {
            synchronized (a) {
                if (d == null) {
                    final Point size = com.yandex.mobile.ads.e.f.i(context);
                    // Stores the shorter screen side once for the process, so later rotations do
                    // not change it.
                    d = Math.min(size.x, size.y);
                }
            }
        }
        return d;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static LruCache<String, Bitmap> d(Context context) {

        if (e_3 == null) {
            synchronized (a) {
                if (e_3 == null) {
                    final int itemsCount = com.yandex.mobile.ads.e.e.a(context, 5120);

                    e_3 = new LruCache<String, Bitmap>(itemsCount) {

                        @Override
                        protected int sizeOf(final String key, final Bitmap value) {
                            return a(key, value);
                        }

                        protected int a(final String key, final Bitmap value) {
                            if (value != null) {
                                // Counts each entry in kilobytes, so the cache limit is in the
                                // same unit. For example, a 100x100 ARGB_8888 bitmap has 40000
                                // bytes and counts as 39.
                                return value.getByteCount() / 1024;
                            } else {
                                return super.sizeOf(key, value);
                            }
                        }
                    };
                }
            }
        }

        return e_3;
    }

}
