// Stand-in for the ad SDK's text appearance of a native ad template.
package com.yandex.mobile.ads.nativeads.template.appearance;

import java.util.Objects;

public class TextAppearance {

    private final int textColor;
    private final float textSize;
    private final String fontFamilyName;
    private final int fontStyle;

    private TextAppearance(Builder builder) {
        textColor = builder.textColor;
        textSize = builder.textSize;
        fontFamilyName = builder.fontFamilyName;
        fontStyle = builder.fontStyle;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * In sp.
     */
    public float getTextSize() {
        return textSize;
    }

    public String getFontFamilyName() {
        return fontFamilyName;
    }

    /**
     * A Typeface style such as Typeface.BOLD.
     */
    public int getFontStyle() {
        return fontStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextAppearance)) {
            return false;
        }
        TextAppearance other = (TextAppearance) o;
        return textColor == other.textColor && textSize == other.textSize
                && fontStyle == other.fontStyle && Objects.equals(fontFamilyName, other.fontFamilyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(textColor, textSize, fontFamilyName, fontStyle);
    }

    public static class Builder {
        private int textColor;
        private float textSize;
        private String fontFamilyName;
        private int fontStyle;

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setFontFamilyName(String fontFamilyName) {
            this.fontFamilyName = fontFamilyName;
            return this;
        }

        public Builder setFontStyle(int fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }

        public TextAppearance build() {
            return new TextAppearance(this);
        }
    }
}
