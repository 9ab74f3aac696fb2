package org.osmdroid.views.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws one part of a shared bitmap into its bounds. The bitmap belongs to the caller and is never
 * recycled here; the part is copied, so the caller may reuse its rectangle.
 */
public class ReferenceDrawable extends Drawable {

	private final Bitmap bitmap;
	private final Rect src;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ReferenceDrawable(Bitmap bitmap, Rect src) {
		this.bitmap = bitmap;
		this.src = new Rect(src);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, src, getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
