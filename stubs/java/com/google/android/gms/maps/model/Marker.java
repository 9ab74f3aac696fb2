/*
 * Stand-in for Google Maps' Marker: a marker on a map, made from its options; removing it and
 * showing its info window are done by the map that holds it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/**
	 * The map that holds the marker (the link of this stand-in to its GoogleMap).
	 */
	public interface Host {
		void remove(Marker marker);

		void showInfoWindow(Marker marker);
	}

	private final MarkerOptions options;
	private final Host host;

	public Marker(MarkerOptions options, Host host) {
		this.options = options;
		this.host = host;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public float getAlpha() {
		return options.getAlpha();
	}

	public void remove() {
		host.remove(this);
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	@Override
	public String toString() {
		return "Marker " + getTitle() + " at " + getPosition();
	}
}
