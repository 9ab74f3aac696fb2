// Stand-in for the ad SDK's display unit helper.
package com.yandex.mobile.ads.util;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
