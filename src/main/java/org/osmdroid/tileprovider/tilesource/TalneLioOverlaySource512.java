/*
 * Overlay source for 512-pixel tiles, built by its own factory the same way as the parent's. Its
 * URL builder picks one of three layouts by what the base URL holds. A $lvl template gets level,
 * column and row; a $minLon template gets the tile's bounding box in degrees; otherwise a
 * level/column/tile_row path is appended. Unlike TalneLioTileSource, tile numbers are used as
 * given, not halved.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Calendar;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class TalneLioOverlaySource512 extends TalneLioOverlaySource {

    private TalneLioOverlaySource512(String aName,
                                       ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
                                       int aTileSizePixels, String aImageFilenameEnding,
                                       final String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel,
              aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mDebug = "WeatherProOverlaySource512";
    }

    public static TalneLioOverlaySource512 factory(MapGroup group,
                                                     MapParameterDescriptor map,
                                                     Calendar d, int id) {
        if (map.id() == null) {
            throw new IllegalArgumentException();
        }

        TalneLioOverlaySource512 ret = new TalneLioOverlaySource512(
                map.id() + "/" + d.getTimeInMillis(),
                ResourceProxy.string.talnelio_sat, map.maps.get(0).minZoom(), map.maps.get(0).maxZoom(), 512,
                map.getExtension(), new String[]{map.getUrlParameter(d)});

        ret.fromMap = map;
        ret.frameId = id;
        ret.mDebug = "TalneLioOverlaySource512 " + id;
        return ret;
    }

    /**
     * Splits 360 degrees of longitude into 2^(zoom+1) equal columns starting at -180; for example
     * zoom 1, x 2 gives 2 * 360 / 4 - 180 = 0.
     */
    private static double longitudeForX(int x, int zoom) {
        return (x * 360.0 / Math.pow(2, zoom + 1) - 180);
    }

    /**
     * Splits 180 degrees of latitude into 2^zoom equal rows counted from the north, so row 0
     * starts at 90; for example zoom 1, y 1 gives -(1 * 180 / 2 - 90) = 0. Columns and rows are
     * therefore both 180 / 2^zoom degrees wide.
     */
    private static double latitudeForY(int y, int zoom) {
        return (y * 180.0 / Math.pow(2, zoom) - 90) * -1;
    }

    @Override
    public String getTileURLString(final MapTile aTile) {
        final String ret;
        if (getBaseUrl().indexOf("$lvl") != -1) {
            final StringBuilder buf = new StringBuilder();
            buf.append(getBaseUrl());
            replacePattern(buf, "$lvl", String.format(Locale.ENGLISH, "%d", aTile.getZoomLevel()));
            replacePattern(buf, "$col", String.format(Locale.ENGLISH, "%04d", aTile.getX()));
            replacePattern(buf, "$row", String.format(Locale.ENGLISH, "%04d", aTile.getY()));
            ret = buf.toString();
        } else if (getBaseUrl().indexOf("$minLon") != -1) {
            final StringBuilder buf = new StringBuilder();
            buf.append(getBaseUrl());
            // Locale.ENGLISH keeps a dot as the decimal mark whatever the device locale, and %.5f
            // gives five decimals, such as 0.00000.
            replacePattern(buf, "$minLon", String.format(Locale.ENGLISH, "%.5f",
                    longitudeForX(aTile.getX(), aTile.getZoomLevel())));
            replacePattern(buf, "$maxLon", String.format(Locale.ENGLISH, "%.5f",
                    longitudeForX(aTile.getX() + 1, aTile.getZoomLevel())));
            // A row's south edge is the top of the next row, so minLat uses y + 1 and maxLat uses
            // y; for zoom 1, x 2, y 1 the box is longitude 0 to 90 and latitude -90 to 0.
            replacePattern(buf, "$minLat", String.format(Locale.ENGLISH, "%.5f",
                    latitudeForY(aTile.getY() + 1, aTile.getZoomLevel())));
            replacePattern(buf, "$maxLat", String.format(Locale.ENGLISH, "%.5f",
                    latitudeForY(aTile.getY(), aTile.getZoomLevel())));
            ret = buf.toString();
        } else {
            ret = getBaseUrl() + "level" + aTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", aTile.getX())
                    + "/tile_"
                    + String.format(Locale.ENGLISH, "%04d", aTile.getY())
                    + mImageFilenameEnding;
        }

        return ret;
    }
}
