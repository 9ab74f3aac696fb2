// Stand-in for the ad SDK's display helper.
package com.yandex.mobile.ads.e;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class f {

    /**
     * The screen size in pixels.
     */
    public static Point i(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
