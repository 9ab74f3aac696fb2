// Stand-in for the ad SDK's contract of a source of ad responses.
package com.yandex.mobile.ads.nativeads.loading;

import com.yandex.mobile.ads.nativeads.model.AdResponse;
import com.yandex.mobile.ads.network.response.NetworkResponse;

public interface ResponseSource {
    AdResponse load(NetworkResponse networkResponse);

    boolean isReady();
}
