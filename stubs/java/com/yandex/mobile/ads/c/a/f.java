// Stand-in for the ad SDK's copy of Volley's DiskBasedCache; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class f extends DiskBasedCache {

    public f(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
