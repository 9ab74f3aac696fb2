// Stand-in for the modified osmdroid's org.osmdroid.views.overlay.Overlay: something drawn on the
// map in map pixels, which may take touches.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

public abstract class Overlay {

	protected final ResourceProxy mResourceProxy;
	private boolean mEnabled = true;

	public Overlay(final ResourceProxy pResourceProxy) {
		mResourceProxy = pResourceProxy;
	}

	/** Draws on a canvas whose origin is the map's top left pixel at the current zoom. */
	protected abstract void draw(Canvas c, MapView osmv, boolean shadow);

	/** The shadow pass, then the overlay itself. */
	public void onManagedDraw(final Canvas c, final MapView osmv) {
		draw(c, osmv, true);
		draw(c, osmv, false);
	}

	/** @return true when the touch was used here */
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		return false;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(final boolean pEnabled) {
		mEnabled = pEnabled;
	}
}
