/*
 * Merges a base text or image appearance with an optional overriding one, field by field. When
 * there is nothing to apply, the base object itself is returned; otherwise a newly built
 * appearance is returned.
 */
package com.yandex.mobile.ads.nativeads.template.appearance;

import android.text.TextUtils;

import com.yandex.mobile.ads.nativeads.template.SizeConstraint;

class AppearanceMerger {

    static TextAppearance merge(final TextAppearance sourceText,
                                final TextAppearance additionalText) {
        // A null or equal override returns sourceText unchanged. sourceText itself must be
        // non-null because equals is called on it.
        if (additionalText != null && !sourceText.equals(additionalText)) {
            final int topTextColor = additionalText.getTextColor();
            final float topTextSize = additionalText.getTextSize();
            final String topFontFamilyName = additionalText.getFontFamilyName();
            final int topFontStyle = additionalText.getFontStyle();

            // Override values that look unset fall back to the source: color 0, a size below 1.0
            // (for example 0.5 keeps the source size), or an empty family name. Font style is
            // always taken from the override.
            return new TextAppearance.Builder()
                    .setTextColor(topTextColor == 0 ? sourceText.getTextColor() : topTextColor)
                    .setTextSize(topTextSize >= 1.0F ? topTextSize : sourceText.getTextSize())
                    .setFontFamilyName(!TextUtils.isEmpty(topFontFamilyName) ? topFontFamilyName :
                            sourceText.getFontFamilyName())
                    .setFontStyle(topFontStyle)
                    .build();
        }
        return sourceText;
    }

    public static ImageAppearance merge(final ImageAppearance sourceImage,
                                        final ImageAppearance additionalImage) {
        // Only the width constraint is carried into the result, and a null override constraint
        // keeps the source's constraint.
        if (additionalImage != null && !sourceImage.equals(additionalImage)) {
            final SizeConstraint topWidthConstraint = additionalImage.getWidthConstraint();

            return new ImageAppearance.Builder()
                    .setWidthConstraint(topWidthConstraint == null ? sourceImage.getWidthConstraint() : topWidthConstraint)
                    .build();
        }
        return sourceImage;
    }
}
