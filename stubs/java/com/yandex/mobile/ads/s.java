// Stand-in for the ad SDK's small value helpers.
package com.yandex.mobile.ads;

public final class s {

    /**
     * The parsed int, or defaultValue for null or unparsable text.
     */
    public static int a(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * An empty array in place of null.
     */
    public static String[] a(String[] array) {
        return array != null ? array : new String[0];
    }
}
