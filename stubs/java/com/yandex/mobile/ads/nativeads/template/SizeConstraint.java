// Stand-in for the ad SDK's size constraint of a template image; its callers use the type only.
package com.yandex.mobile.ads.nativeads.template;

public class SizeConstraint {
}
