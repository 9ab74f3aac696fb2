// Stand-in for the ad SDK's clock.
package com.yandex.mobile.ads.nativeads.loading;

class Clock {

    /**
     * Wall-clock time in ms.
     */
    long now() {
        return System.currentTimeMillis();
    }
}
