// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.tilesource.XYTileSource: online
// tiles addressed as base URL + zoom/x/y.
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class XYTileSource extends BitmapTileSourceBase {

	private final String[] mBaseUrls;

	public XYTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
		mBaseUrls = aBaseUrl;
	}

	public String getBaseUrl() {
		// Always the first base URL in this stub. osmdroid picks one of the base URLs at random on
		// each call, which spreads requests over several servers.
		return mBaseUrls[0];
	}

	public String getTileURLString(final MapTile aTile) {
		return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
	}
}
