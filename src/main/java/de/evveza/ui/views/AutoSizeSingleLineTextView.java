/*
 * Keeps the text on one line and refits it on every size or text change. Each fit starts from the
 * size the view had at construction and steps down one pixel at a time until the measured text
 * fits the width inside the padding, or until the size is no longer above 8sp.
 */
package de.evveza.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView that shrinks its text size until the text fits its width.
 */
public class AutoSizeSingleLineTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;
	private float maxTextSize;

	public AutoSizeSingleLineTextView(Context context) {
		this(context, null);
	}

	public AutoSizeSingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		// Captured only once, so the smaller sizes that fitText sets never lower the start point,
		// and a shorter text grows back.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// getWidth() is 0 before the first layout; fitText then returns early, and onSizeChanged
		// does the fit later.
		fitText(getWidth());
	}

	private void fitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		// Measures with a copy of the view's paint, so the trial sizes do not touch the view until
		// the final setTextSize.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		String text = getText().toString();
		// The loop stops at the first size where the text fits or where the size is no longer
		// above min, so it can end slightly below min.
		while (size > min && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
