// Stand-in for the ad SDK's check that a drawable shows a given bitmap.
package com.yandex.mobile.ads.util.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapMatcher {

    /**
     * A BitmapDrawable is compared by its bitmap, first by identity, then pixel by pixel. Other
     * drawables were not set from a bitmap and never match.
     */
    public BitmapMatchStrategy forDrawable(Drawable drawable) {
        return new BitmapMatchStrategy() {
            @Override
            public boolean matches(Drawable drawable, Bitmap bitmap) {
                if (!(drawable instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
                return shown == bitmap || (shown != null && shown.sameAs(bitmap));
            }
        };
    }

    public interface BitmapMatchStrategy {
        boolean matches(Drawable drawable, Bitmap bitmap);
    }
}
