// Stand-in for the ad SDK's copy of Volley's RequestQueue; hands on to Volley's own.
package com.yandex.mobile.ads.c.a;

import com.android.volley.RequestQueue;

public class r extends RequestQueue {

    public r(f cache, a_2 network, int threadPoolSize) {
        super(cache, network, threadPoolSize);
    }

    /**
     * Starts the cache and network dispatchers.
     */
    public void a() {
        start();
    }
}
