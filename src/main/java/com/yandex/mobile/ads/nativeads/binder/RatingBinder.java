/*
 * Sets a rating, given as a string, on a view that also implements Rating. The constructor resets
 * the rating to 0, and bind parses and applies the value.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.view.View;

import com.yandex.mobile.ads.nativeads.Rating;

import java.lang.ref.WeakReference;

public class RatingBinder<V extends View & Rating> extends ViewBinder<V, String> {

    public RatingBinder(View view) {
        super((V) view);
    }

    @Override
    public WeakReference prepareView(V view) {
        view.setRating(0);
        return super.prepareView(view);
    }

    @Override
    public void bind(V view, String rating) {
        applyRating(view, rating);
    }

    @Override
    public boolean isBound(V view, String rating) {
        // Reports bound whenever isEnabled is true, without looking at the view or the value.
        return isEnabled();
    }

    public void applyRating(V view, String rating) {
        try {
            float parsedRating = Float.parseFloat(rating);
            // Negative values are raised to 0, so "-2" shows 0 and "4.5" shows 4.5. Text that does
            // not parse leaves the rating as it was.
            view.setRating(Math.max(parsedRating, 0.0F));
        } catch (NumberFormatException e) {
            String format = "Could not parse rating value. Rating value is %s";
            String message = String.format(format, rating);
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
