/*
 * Stand-in for Google Maps' TileOverlayOptions: the provider of a new tile overlay.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
