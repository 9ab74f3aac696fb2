// Stand-in for the ad SDK's response header keys.
package com.yandex.mobile.ads;

public enum AdParam {
    YMAD_RELOAD_TIMEOUT("YMAd-ReloadTimeout"),
    YMAD_EMPTY_INTERVAL("YMAd-EmptyInterval");

    private final String header;

    AdParam(String header) {
        this.header = header;
    }

    /**
     * The header name.
     */
    public String getHeaderName() {
        return header;
    }
}
