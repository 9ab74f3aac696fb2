// Stand-in for the modified osmdroid's org.osmdroid.views.MapController: moves and zooms a MapView.
package org.osmdroid.views;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class MapController {

	private final MapView mOsmv;

	public MapController(final MapView mapView) {
		mOsmv = mapView;
	}

	/** @return the zoom level set, within the map's limits */
	public int setZoom(final int zoomlevel) {
		return mOsmv.setZoom(zoomlevel);
	}

	public void setCenter(final IGeoPoint point) {
		final Point p = mOsmv.getProjection().toMapPixels(point, null);
		mOsmv.setMapCenterPixels(p.x, p.y);
	}

	/** Zooms in one level keeping the point at its place on the screen. */
	public boolean zoomInFixing(final GeoPoint point) {
		final Rect screen = mOsmv.getScreenRect(null);
		Point p = mOsmv.getProjection().toMapPixels(point, null);
		final int dx = p.x - screen.centerX();
		final int dy = p.y - screen.centerY();
		final int before = mOsmv.getZoomLevel(false);
		final boolean zoomed = mOsmv.setZoom(before + 1) != before;
		p = mOsmv.getProjection().toMapPixels(point, p);
		mOsmv.setMapCenterPixels(p.x - dx, p.y - dy);
		return zoomed;
	}
}
