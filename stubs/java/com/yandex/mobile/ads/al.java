// Stand-in for the ad SDK's response header keys (what TimedAdLoader named AdParam).
package com.yandex.mobile.ads;

public enum al {
    YMAD_RELOAD_TIMEOUT("YMAd-ReloadTimeout"),
    YMAD_EMPTY_INTERVAL("YMAd-EmptyInterval");

    private final String header;

    al(String header) {
        this.header = header;
    }

    /**
     * The header name.
     */
    public String a() {
        return header;
    }
}
