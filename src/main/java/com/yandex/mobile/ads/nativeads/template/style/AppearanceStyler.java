/*
 * Applies template appearance values to views. A TextView gets text colour, size and typeface, and
 * a banner view gets a filled background with a rectangular border over it.
 */
package com.yandex.mobile.ads.nativeads.template.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.yandex.mobile.ads.util.DisplayUtils;
import com.yandex.mobile.ads.nativeads.template.appearance.BannerAppearance;
import com.yandex.mobile.ads.nativeads.template.appearance.TextAppearance;

public class AppearanceStyler {

    public void applyTextStyle(TextView target, TextAppearance style) {
        target.setTextColor(style.getTextColor());
        // setTextSize with a bare float takes scaled pixels (sp).
        target.setTextSize(style.getTextSize());
        target.setTypeface(Typeface.create(style.getFontFamilyName(), style.getFontStyle()));
    }

    public void applyBannerStyle(View target, BannerAppearance style) {
        float borderWidth = style.getBorderWidth();
        int localizedWidth = DisplayUtils.dpToPx(target.getContext(), borderWidth);
        ShapeDrawable background = new ShapeDrawable();
        RectShape backgroundShape = new RectShape();
        background.setShape(backgroundShape);
        Paint backgroundPaint = background.getPaint();
        int backgroundColor = style.getBackgroundColor();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        ShapeDrawable border = new ShapeDrawable();
        RectShape borderShape = new RectShape();
        border.setShape(borderShape);
        Paint borderPaint = border.getPaint();
        int borderColor = style.getBorderColor();
        borderPaint.setColor(borderColor);
        // A stroke is centred on the rectangle's edge, so only its inner half lies within the
        // bounds. Doubling it leaves a visible border localizedWidth pixels wide.
        float strokeWidth = localizedWidth * 2.0f;
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border layer comes second, so it is drawn over the fill.
        Drawable[] layers = {background, border};
        LayerDrawable background2 = new LayerDrawable(layers);
        int version = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (version >= Build.VERSION_CODES.JELLY_BEAN) {
            target.setBackground(background2);
        } else {
            target.setBackgroundDrawable(background2);
        }
        // Equal padding keeps content inside the border and replaces any padding set before. For
        // example, 1 dp at density 2 gives about 2 px of padding and a 4 px stroke.
        target.setPadding(localizedWidth, localizedWidth, localizedWidth, localizedWidth);
    }
}
