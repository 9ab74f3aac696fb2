/*
 * Renders a weather symbol code into a square bitmap on the fly. getIcon splits the code into a
 * night flag, a cloud digit and a precipitation digit. It then paints the disc, the optional cloud
 * and the rain strokes in that order, each layer over the previous one. getIconObject only
 * forwards to it, so the calendar plays no part.
 */
package de.evveza.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Calendar;

/**
 * Draws the weather symbols as vector shapes instead of decoding bitmaps. Codes below 200000 are
 * day symbols (sun), codes below 300000 night symbols (moon); the rest of the code above the
 * hundred thousands tells clouds (thousands digit) and precipitation (hundreds digit).
 */
public class SymbolVectorProvider extends SymbolProvider {

	public SymbolVectorProvider(Context context) {
		super(context);
	}

	@Override
	public Object getIconObject(int id, Calendar calendar, int maxWidth, int maxHeight) {
		return getIcon(id, maxWidth, maxHeight);
	}

	@Override
	@Deprecated
	public Bitmap getIcon(int symbolCode, int maxWidth, int maxHeight) {
		// The side is the smaller bound but at least 16, so zero or negative bounds still give a
		// valid bitmap.
		int size = Math.max(16, Math.min(maxWidth, maxHeight));
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float s = size;

		// Example: 213200 gives rest 13200, clouds 3 (the darker cloud colour) and precipitation 2
		// (two strokes), and it is night because 213200 lies from 200000 up to 299999.
		int rest = Math.abs(symbolCode) % 100000;
		int clouds = (rest / 1000) % 10;
		int precipitation = (rest / 100) % 10;
		boolean night = symbolCode >= 200000 && symbolCode < 300000;

		paint.setColor(night ? Color.rgb(176, 190, 197) : Color.rgb(255, 193, 7));
		canvas.drawCircle(s * 0.4f, s * 0.38f, s * 0.22f, paint);
		if (night) {
			// CLEAR erases an offset circle from the disc and leaves a crescent; the mode is reset
			// right after, because the clouds use this same paint.
			paint.setColor(Color.TRANSPARENT);
			paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
			canvas.drawCircle(s * 0.5f, s * 0.3f, s * 0.18f, paint);
			paint.setXfermode(null);
		}
		if (clouds > 0) {
			paint.setColor(clouds > 2 ? Color.rgb(120, 144, 156) : Color.rgb(207, 216, 220));
			canvas.drawOval(new RectF(s * 0.25f, s * 0.42f, s * 0.95f, s * 0.72f), paint);
			canvas.drawCircle(s * 0.5f, s * 0.45f, s * 0.16f, paint);
		}
		if (precipitation > 0) {
			paint.setColor(Color.rgb(33, 150, 243));
			paint.setStrokeWidth(s * 0.05f);
			// At most three strokes are drawn, whatever the digit; they sit at 0.4, 0.55 and 0.7
			// of the width, each slanted left by 0.05.
			for (int i = 0; i < Math.min(precipitation, 3); i++) {
				float x = s * (0.4f + i * 0.15f);
				canvas.drawLine(x, s * 0.78f, x - s * 0.05f, s * 0.92f, paint);
			}
		}
		return bm;
	}
}
