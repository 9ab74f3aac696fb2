/*
 * Loads an ad response straight through a ResponseLoader, with no filtering and no reload
 * schedule, unlike TimedAdLoader.
 */
package com.yandex.mobile.ads.nativeads.loading;

import com.yandex.mobile.ads.network.response.NetworkResponse;
import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.nativeads.parser.Loader;
import com.yandex.mobile.ads.nativeads.parser.ResponseLoader;

public class CachedResponseLoader implements ResponseSource {

    private final Loader<AdResponse> cache;

    public CachedResponseLoader() {
        cache = new ResponseLoader();
    }

    @Override
    public AdResponse load(NetworkResponse networkResponse) {
        return loadAd(networkResponse);
    }

    public AdResponse loadAd(NetworkResponse networkResponse) {
        return cache.load(networkResponse);
    }

    @Override
    public boolean isReady() {
        // Always ready, because nothing here records when the next load may happen, so callers may
        // load at any time.
        return true;
    }
}
