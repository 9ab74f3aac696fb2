package de.evveza.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * A round action button that slides in and out at the bottom of a list.
 */
public class FloatingActionButton extends ImageButton {

	private static final int ANIMATION_DURATION = 200;

	public FloatingActionButton(Context context) {
		super(context);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Animates only on a change of the visibility.
	 */
	public void setAnimatedVisibility(boolean visible) {
		if (visible && getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			setTranslationY(getHeight() * 2);
			animate().translationY(0).setDuration(ANIMATION_DURATION).start();
		} else if (!visible && getVisibility() == View.VISIBLE) {
			animate().translationY(getHeight() * 2).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.INVISIBLE);
				}
			}).start();
		}
	}
}
