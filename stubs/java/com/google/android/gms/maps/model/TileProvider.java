/*
 * Stand-in for Google Maps' TileProvider: gives the image of one tile, NO_TILE where there is
 * none, or null when it cannot be had now.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
