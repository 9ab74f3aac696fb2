/*
 * Stand-in for Google Maps' GoogleMap: it keeps the camera, map type, markers, tile overlays, UI
 * settings and listeners, and its view (MapStandInView) draws them and takes the user's taps,
 * long presses, pans and zoom buttons. As on a device, the camera-change listener hears of each
 * change after the call that made it, and an animation ends a moment later, first with its
 * callback's onFinish, or with onCancel when another camera change comes first. An info window
 * is filled through the info window adapter just after showInfoWindow.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2;
	static final float MAX_ZOOM = 21;
	private static final long ANIMATION_MS = 300;

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng latLng);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<>();
	final List<TileOverlay> tileOverlays = new ArrayList<>();
	int mapType = MAP_TYPE_NORMAL;
	Marker infoWindowMarker;
	View view;

	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private Runnable animation;
	private CancelableCallback animationCallback;

	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	private final Marker.Host markerHost = new Marker.Host() {
		@Override
		public void remove(Marker marker) {
			markers.remove(marker);
			if (infoWindowMarker == marker) {
				infoWindowMarker = null;
			}
			invalidate();
		}

		@Override
		public void showInfoWindow(final Marker marker) {
			infoWindowMarker = marker;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The adapter is asked in the library's order, getInfoWindow first and
					// getInfoContents only when that gives null, but this stub drops the views
					// they return, while the library draws them; the view paints only the title
					// and snippet.
					if (infoWindowMarker == marker && infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
						infoWindowAdapter.getInfoContents(marker);
					}
					invalidate();
				}
			});
		}
	};

	public void setMapType(int type) {
		mapType = type;
		invalidate();
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options);
		tileOverlays.add(overlay);
		invalidate();
		return overlay;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markerHost);
		markers.add(marker);
		invalidate();
		return marker;
	}

	/** Removes all markers and tile overlays. */
	public void clear() {
		markers.clear();
		tileOverlays.clear();
		infoWindowMarker = null;
		invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(camera));
	}

	public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
		cancelAnimation();
		animationCallback = callback;
		animation = new Runnable() {
			@Override
			public void run() {
				animation = null;
				animationCallback = null;
				camera = clamp(update.apply(camera));
				invalidate();
				if (callback != null) {
					callback.onFinish();
				}
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
			}
		};
		handler.postDelayed(animation, ANIMATION_MS);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * The listener hears of a tapped marker first; unless it returns true, the marker's info window
	 * opens.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Moves the camera at once; a running animation is cancelled and the listener hears of it
	 * after this call.
	 */
	void setCamera(CameraPosition position) {
		cancelAnimation();
		camera = clamp(position);
		invalidate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	private static CameraPosition clamp(CameraPosition position) {
		return CameraPosition.fromLatLngZoom(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
	}

	private void cancelAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			CancelableCallback callback = animationCallback;
			animation = null;
			animationCallback = null;
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	void click(LatLng latLng, Marker marker, boolean onInfoWindow) {
		if (onInfoWindow) {
			if (onInfoWindowClickListener != null) {
				onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
			}
		}
		else if (marker != null) {
			// When the listener does not consume the tap, the Maps library both opens the info
			// window and moves the camera to the marker; this stub only opens the info window.
			if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
				marker.showInfoWindow();
			}
		}
		else {
			infoWindowMarker = null;
			invalidate();
			if (onMapClickListener != null) {
				onMapClickListener.onMapClick(latLng);
			}
		}
	}

	void longClick(LatLng latLng) {
		if (onMapLongClickListener != null) {
			onMapLongClickListener.onMapLongClick(latLng);
		}
	}

	private void invalidate() {
		if (view != null) {
			view.postInvalidate();
		}
	}
}
