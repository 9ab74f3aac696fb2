/*
 * Stand-in for Google Maps' UiSettings: whether the map follows gestures (panning) and shows its
 * zoom controls and my-location button. The stand-in draws no my-location button: the app turns
 * on no my-location layer.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	boolean gesturesEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean myLocationButtonEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
