// Stand-in for the ad SDK's network response; Volley's NetworkResponse (status, body, headers).
package com.yandex.mobile.ads.network.response;

import java.util.Map;

public class NetworkResponse extends com.android.volley.NetworkResponse {

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        super(statusCode, data, headers, false);
    }
}
