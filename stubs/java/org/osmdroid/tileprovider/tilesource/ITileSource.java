// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.tilesource.ITileSource: a set of
// tiles with its name, zoom range, tile size, storage folder and decoder.
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

public interface ITileSource {

	/** A number that tells the tile sources of one map apart. */
	int ordinal();

	/** The name, also the folder of its stored tiles. */
	String name();

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();

	/** When the source's data last changed; stored tiles older than that are dropped. Null: never. */
	Calendar timestamp();

	/** The folder under which the tiles of every source are stored. */
	String getBaseDirectory();

	Drawable getDrawable2(byte[] data) throws BitmapTileSourceBase.LowMemoryException;
}
