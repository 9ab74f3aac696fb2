/*
 * Puts an image asset into an ImageView. imageFactory turns the asset into a Bitmap and bind
 * displays it. isBound compares the view's current drawable with that bitmap through a match
 * strategy that bitmapMatcher picks for the drawable. The view is emptied once, when the base
 * constructor runs prepareView.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.yandex.mobile.ads.util.image.BitmapMatcher;
import com.yandex.mobile.ads.nativeads.ImageFactory;
import com.yandex.mobile.ads.nativeads.model.ImageAsset;

import java.lang.ref.WeakReference;

public class ImageBinder extends ViewBinder<ImageView, ImageAsset> {

    private final ImageFactory imageFactory;
    private final BitmapMatcher bitmapMatcher;

    public ImageBinder(ImageView imageView, ImageFactory imageFactory) {
        super(imageView);
        this.imageFactory = imageFactory;
        this.bitmapMatcher = new BitmapMatcher();
    }

    @Override
    public WeakReference<ImageView> prepareView(ImageView imageView) {
        imageView.setImageDrawable(null);
        return super.prepareView(imageView);
    }

    @Override
    public void bind(ImageView imageView, ImageAsset imageAsset) {
        Bitmap image = imageFactory.decode(imageAsset);
        // A null decode keeps whatever the view shows, which after construction is no image.
        if (image != null) {
            imageView.setImageBitmap(image);
        }
    }

    @Override
    public boolean isBound(ImageView imageView, ImageAsset imageAsset) {
        boolean isBound = false;
        Drawable currentDrawable = imageView.getDrawable();
        // The asset is decoded again on each call rather than reused from bind.
        Bitmap assetBitmap = imageFactory.decode(imageAsset);
        // With no drawable in the view or no bitmap from the factory, the result stays false.
        if (currentDrawable != null && assetBitmap != null) {
            BitmapMatcher.BitmapMatchStrategy matchStrategy = bitmapMatcher.forDrawable(currentDrawable);
            isBound = matchStrategy.matches(currentDrawable, assetBitmap);
        }
        return isBound;
    }
}
