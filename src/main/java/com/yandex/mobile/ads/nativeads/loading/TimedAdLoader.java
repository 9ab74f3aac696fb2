/*
 * Loads an ad response, filters it by installed apps, and saves, per ad unit, when the next load
 * is due. isReady then compares the clock with that saved time. The delay comes from response
 * headers: a reload timeout that defaults to 3600 seconds, and an empty-response interval that
 * defaults to that timeout. Both are capped at 604800 seconds.
 */
package com.yandex.mobile.ads.nativeads.loading;

import android.content.Context;

import com.yandex.mobile.ads.AdParam;
import com.yandex.mobile.ads.AdUtils;
import com.yandex.mobile.ads.network.HeaderUtils;
import com.yandex.mobile.ads.network.response.NetworkResponse;
import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.nativeads.parser.Loader;
import com.yandex.mobile.ads.nativeads.parser.ResponseLoader;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

public class TimedAdLoader implements ResponseSource {

    private final String adUnitId;
    private final WeakReference<Context> contextRef;
    private final Clock clock;
    private final Loader<AdResponse> cache;
    private final AdFilter filter;

    public TimedAdLoader(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        contextRef = new WeakReference<Context>(context);
        clock = new Clock();
        filter = new AdFilter(context);
        cache = new ResponseLoader();
    }

    @Override
    public AdResponse load(NetworkResponse networkResponse) {
        return loadAd(networkResponse);
    }

    public AdResponse loadAd(NetworkResponse networkResponse) {
        AdResponse cachedAdResponse = cache.load(networkResponse);
        AdResponse filteredAdResponse = filter.filter(cachedAdResponse);
        Context context = contextRef.get();
        // With the context gone, the filtered response is still returned, but no reload time is
        // saved.
        if (context != null) {
            int statusCode = networkResponse.statusCode;
            Map<String, String> headers = networkResponse.headers;
            int timeout = HeaderUtils.getInt(headers, AdParam.YMAD_RELOAD_TIMEOUT, 3600);
            // Emptiness is checked before status. An empty filtered response schedules the empty
            // interval, while a non-empty one with a status other than 200 schedules nothing and
            // keeps the time saved before.
            if (isEmptyResponse(filteredAdResponse, statusCode)) {
                int emptyInterval = HeaderUtils.getInt(headers, AdParam.YMAD_EMPTY_INTERVAL, timeout);
                scheduleReload(context, emptyInterval);
            } else if (HttpURLConnection.HTTP_OK == statusCode) {
                scheduleReload(context, timeout);
            }
        }
        return filteredAdResponse;
    }

    boolean isEmptyResponse(AdResponse adResponse, int statusCode) {
        // Empty means no response, HTTP 204, or an item list that AdUtils.anyEmpty reports as
        // empty.
        return adResponse == null
                || HttpURLConnection.HTTP_NO_CONTENT == statusCode
                || AdUtils.anyEmpty(new Collection[]{adResponse.getItems()});
    }

    void scheduleReload(Context context, int timeout) {
        // Example: with no header, 3600 becomes 3600000 ms added to now. A larger value is first
        // cut to 604800, whose product with 1000 still fits in an int.
        long reloadAt = Math.min(timeout, 604800) * 1000 + clock.now(); // in milliseconds
        AdUtils.saveReloadTime(context, adUnitId, reloadAt);
    }

    @Override
    public boolean isReady() {
        boolean isReloadDue = false;
        Context context = contextRef.get();
        if (context != null) {
            long reloadAt = AdUtils.loadReloadTime(context, adUnitId);
            // Due once now reaches the saved time, and without a context the loader is never
            // ready.
            isReloadDue = clock.now() >= reloadAt;
        }
        return isReloadDue;
    }
}
