// Stand-in for the ad SDK's lifecycle tracker configuration; its callers use the type only.
package com.yandex.mobile.ads.a;

public interface d {
}
