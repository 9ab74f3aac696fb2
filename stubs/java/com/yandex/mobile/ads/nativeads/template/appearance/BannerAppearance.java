// Stand-in for the ad SDK's banner appearance of a native ad template.
package com.yandex.mobile.ads.nativeads.template.appearance;

public class BannerAppearance {

    private final int backgroundColor;
    private final int borderColor;
    private final float borderWidth;

    public BannerAppearance(int backgroundColor, int borderColor, float borderWidth) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * In dp.
     */
    public float getBorderWidth() {
        return borderWidth;
    }
}
