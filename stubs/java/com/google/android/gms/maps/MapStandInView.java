/*
 * The view of the Google Maps stand-in (SupportMapFragment's view; the real map renderer cannot
 * run here). In Web Mercator with 256 dp tiles around the camera it draws a plain background
 * in the colour of the map type, the tiles of the tile overlays, a dot per marker, the open info
 * window and the zoom buttons. Taps, long presses, pans and the zoom buttons go to the GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

class MapStandInView extends View {

	private static final int NORMAL_COLOR = 0xFFE8E4D8;
	private static final int HYBRID_COLOR = 0xFF3C4A3C;
	private static final int MARKER_COLOR = 0xFFE53935;

	private final GoogleMap map;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;

	MapStandInView(Context context, GoogleMap googleMap) {
		super(context);
		map = googleMap;
		map.view = this;
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * density);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				map.longClick(toLatLng(e.getX(), e.getY()));
			}

			// A drag pans the camera at once and no fling follows. There are no pinch, double-tap,
			// rotate or tilt gestures, all of which the Maps library handles, so zoom changes only
			// through the buttons.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (map.getUiSettings().gesturesEnabled) {
					CameraPosition camera = map.getCameraPosition();
					map.setCamera(CameraPosition.fromLatLngZoom(toLatLng(getWidth() / 2f + dx, getHeight() / 2f + dy), camera.zoom));
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	private void tap(float x, float y) {
		CameraPosition camera = map.getCameraPosition();
		if (map.getUiSettings().zoomControlsEnabled && (zoomButton(true).contains(x, y) || zoomButton(false).contains(x, y))) {
			// The library animates the camera for its zoom buttons; here the zoom jumps by one
			// level at once.
			map.setCamera(CameraPosition.fromLatLngZoom(camera.target, camera.zoom + (zoomButton(true).contains(x, y) ? 1 : -1)));
			return;
		}
		if (map.infoWindowMarker != null && infoWindow(map.infoWindowMarker).contains(x, y)) {
			map.click(null, null, true);
			return;
		}
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker m = map.markers.get(i);
			if (Math.hypot(screenX(m.getPosition()) - x, screenY(m.getPosition()) - y) < 16 * density) {
				map.click(null, m, false);
				return;
			}
		}
		map.click(toLatLng(x, y), null, false);
	}

	private double worldSize() {
		return 256 * density * Math.pow(2, map.getCameraPosition().zoom);
	}

	private static double mercatorX(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	private static double mercatorY(LatLng p) {
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private float screenX(LatLng p) {
		return (float) ((mercatorX(p) - mercatorX(map.getCameraPosition().target)) * worldSize() + getWidth() / 2.0);
	}

	private float screenY(LatLng p) {
		return (float) ((mercatorY(p) - mercatorY(map.getCameraPosition().target)) * worldSize() + getHeight() / 2.0);
	}

	private LatLng toLatLng(float x, float y) {
		LatLng target = map.getCameraPosition().target;
		double mx = mercatorX(target) + (x - getWidth() / 2.0) / worldSize();
		double my = mercatorY(target) + (y - getHeight() / 2.0) / worldSize();
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
	}

	private RectF zoomButton(boolean in) {
		float size = 40 * density;
		float right = getWidth() - 8 * density;
		float bottom = getHeight() - 8 * density - (in ? size + 2 * density : 0);
		return new RectF(right - size, bottom - size, right, bottom);
	}

	private RectF infoWindow(Marker m) {
		float padding = 8 * density;
		float width = paint.measureText(m.getTitle() != null ? m.getTitle() : "");
		if (m.getSnippet() != null) {
			width = Math.max(width, paint.measureText(m.getSnippet()));
		}
		float height = paint.getTextSize() * 1.3f * ((m.getSnippet() != null) ? 2 : 1);
		float x = screenX(m.getPosition());
		float bottom = screenY(m.getPosition()) - 10 * density;
		return new RectF(x - width / 2 - padding, bottom - height - 2 * padding, x + width / 2 + padding, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A flat colour per map type takes the place of the library's base map; only tile
		// overlays, markers, the info window and the zoom buttons are drawn over it.
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_HYBRID ? HYBRID_COLOR : NORMAL_COLOR);

		// the tiles at the whole zoom level below the camera's, scaled to it
		CameraPosition camera = map.getCameraPosition();
		int zoom = (int) Math.floor(camera.zoom);
		int count = 1 << zoom;
		double tileSize = worldSize() / count;
		double left = mercatorX(camera.target) * worldSize() - getWidth() / 2.0;
		double top = mercatorY(camera.target) * worldSize() - getHeight() / 2.0;
		for (TileOverlay overlay : map.tileOverlays) {
			for (int ty = Math.max(0, (int) Math.floor(top / tileSize)); ty < count && ty * tileSize < top + getHeight(); ty++) {
				for (int tx = (int) Math.floor(left / tileSize); tx * tileSize < left + getWidth(); tx++) {
					Bitmap tile = overlay.getTileBitmap(((tx % count) + count) % count, ty, zoom, this::postInvalidate);
					if (tile != null) {
						float x = (float) (tx * tileSize - left);
						float y = (float) (ty * tileSize - top);
						canvas.drawBitmap(tile, null, new RectF(x, y, (float) (x + tileSize), (float) (y + tileSize)), paint);
					}
				}
			}
		}

		for (Marker m : map.markers) {
			paint.setColor(MARKER_COLOR);
			paint.setAlpha((int) (255 * m.getAlpha()));
			// Each marker is a red dot centred on its position, at the marker's alpha, where the
			// library draws the marker's icon at its anchor.
			canvas.drawCircle(screenX(m.getPosition()), screenY(m.getPosition()), 8 * density, paint);
		}
		paint.setAlpha(255);

		if (map.infoWindowMarker != null) {
			Marker m = map.infoWindowMarker;
			RectF r = infoWindow(m);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(r, 4 * density, 4 * density, paint);
			paint.setColor(Color.BLACK);
			float baseline = r.top + 8 * density + paint.getTextSize();
			canvas.drawText(m.getTitle() != null ? m.getTitle() : "", r.left + 8 * density, baseline, paint);
			if (m.getSnippet() != null) {
				paint.setColor(Color.DKGRAY);
				canvas.drawText(m.getSnippet(), r.left + 8 * density, baseline + paint.getTextSize() * 1.3f, paint);
			}
		}

		if (map.getUiSettings().zoomControlsEnabled) {
			paint.setTextAlign(Paint.Align.CENTER);
			for (boolean in : new boolean[]{true, false}) {
				RectF r = zoomButton(in);
				paint.setColor(Color.WHITE);
				canvas.drawRect(r, paint);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(in ? "+" : "-", r.centerX(), r.centerY() + paint.getTextSize() / 3, paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
		}
	}
}
