// Stand-in for the ad SDK's utilities used by the native ad loaders.
package com.yandex.mobile.ads;

import android.content.Context;

import java.util.Collection;

public final class AdUtils {

    private static final String PREFERENCES = "YadPreferenceFile";
    private static final String NEXT_REQUEST = "AllowedNextRequest";

    public static int parseIntOr(String value, int defaultValue) {
        return s.a(value, defaultValue);
    }

    /**
     * True if any of the collections is null or empty.
     */
    public static boolean anyEmpty(Collection... collections) {
        for (Collection collection : collections) {
            if (collection == null || collection.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the time in ms from which the ad unit may be requested again.
     */
    public static void saveReloadTime(Context context, String adUnitId, long time) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(NEXT_REQUEST + adUnitId, time).apply();
    }

    public static long loadReloadTime(Context context, String adUnitId) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getLong(NEXT_REQUEST + adUnitId, 0);
    }
}
