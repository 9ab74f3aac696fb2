// Stand-in for the ad SDK's image appearance of a native ad template.
package com.yandex.mobile.ads.nativeads.template.appearance;

import com.yandex.mobile.ads.nativeads.template.SizeConstraint;

import java.util.Objects;

public class ImageAppearance {

    private final SizeConstraint widthConstraint;

    private ImageAppearance(Builder builder) {
        widthConstraint = builder.widthConstraint;
    }

    public SizeConstraint getWidthConstraint() {
        return widthConstraint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageAppearance
                && Objects.equals(widthConstraint, ((ImageAppearance) o).widthConstraint);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(widthConstraint);
    }

    public static class Builder {
        private SizeConstraint widthConstraint;

        public Builder setWidthConstraint(SizeConstraint widthConstraint) {
            this.widthConstraint = widthConstraint;
            return this;
        }

        public ImageAppearance build() {
            return new ImageAppearance(this);
        }
    }
}
