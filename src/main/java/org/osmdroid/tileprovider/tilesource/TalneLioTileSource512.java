/*
 * 512-pixel variant of TalneLioTileSource whose $lvl template URL is built exactly as in the
 * parent, halving column and row and adding the part suffix before the last dot.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TalneLioTileSource512 extends TalneLioTileSource {

    private String mDebug = "background512";

    public TalneLioTileSource512(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        final String ret;
        if (getBaseUrl().indexOf("$lvl") != -1) {
            final StringBuilder buf = new StringBuilder();
            buf.append(getBaseUrl());
            replacePattern(buf, "$lvl", String.format(Locale.ENGLISH, "%d", aTile.getZoomLevel()));
            replacePattern(buf, "$col", String.format(Locale.ENGLISH, "%04d", aTile.getX() >> 1));
            replacePattern(buf, "$row", String.format(Locale.ENGLISH, "%04d", aTile.getY() >> 1));
            int insert_point = buf.lastIndexOf(".");
            if (insert_point != -1)
                buf.insert(insert_point, tileNumberToPart(aTile.getX(), aTile.getY()));
            ret = buf.toString();
        } else {
            // This path uses the tile numbers unhalved and adds no part suffix, so zoom 3, x 5, y
            // 12 gives the base URL followed by level3/0005/tile_0012 and the filename ending.
            ret = getBaseUrl() + "level" + aTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", aTile.getX())
                    + "/tile_" + String.format(Locale.ENGLISH, "%04d", aTile.getY()) + mImageFilenameEnding;
        }

        return ret;
    }
}
