// Stand-in for the ad SDK's response parser contract.
package com.yandex.mobile.ads.nativeads.parser;

import com.yandex.mobile.ads.network.response.NetworkResponse;

public interface Loader<T> {
    T load(NetworkResponse networkResponse);
}
