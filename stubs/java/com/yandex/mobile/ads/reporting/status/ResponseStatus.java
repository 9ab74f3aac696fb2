// Stand-in for the ad SDK's response status values.
package com.yandex.mobile.ads.reporting.status;

public enum ResponseStatus {
    FILTERED
}
