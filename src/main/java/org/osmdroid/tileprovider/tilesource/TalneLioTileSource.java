/*
 * Tile source whose server tiles each cover two by two of the map's tiles. The URL uses the column
 * and row halved and adds a part suffix that tileNumberToPart computes from the full tile numbers.
 * Decoded drawables get the colour filter cf whenever it is set. replacePattern is the template
 * helper the 512-pixel subclasses also use.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TalneLioTileSource extends XYTileSource {


    private ColorFilter cf;

    public TalneLioTileSource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public int ordinal() {
        // Every instance reports the same ordinal, 0x0FFF (4095); the overlay source overrides it
        // with its frame id.
        return 0x0FFF;
    }

    public ColorFilter getColorFilter() {
        return cf;
    }


    @Override
    public Drawable getDrawable2(final InputStream aFileInputStream) throws LowMemoryException {
        final Drawable d = super.getDrawable2(aFileInputStream);
        if (cf != null)
            d.setColorFilter(cf);
        return d;
    }

    @Override
    public Drawable getDrawable2(final byte[] data) throws LowMemoryException {
        final Drawable d = super.getDrawable2(data);
        if (cf != null)
            d.setColorFilter(cf);
        return d;
    }


    @Override
    public String getTileURLString(final MapTile aTile) {
        final String ret;
        if (getBaseUrl().indexOf("$lvl") != -1) {
            final StringBuilder buf = new StringBuilder();
            buf.append(getBaseUrl());
            replacePattern(buf, "$lvl", String.format(Locale.ENGLISH, "%d", aTile.getZoomLevel()));
            // Shifting right by one halves the number, so tiles 12 and 13 both give column 0006,
            // with %04d padding it to four digits.
            replacePattern(buf, "$col", String.format(Locale.ENGLISH, "%04d", aTile.getX() >> 1));
            replacePattern(buf, "$row", String.format(Locale.ENGLISH, "%04d", aTile.getY() >> 1));
            // The suffix goes before the last dot so it lands in front of the file extension; when
            // the URL has no dot, no suffix is added.
            int insert_point = buf.lastIndexOf(".");
            if (insert_point != -1)
                buf.insert(insert_point, tileNumberToPart(aTile.getX(), aTile.getY()));
            ret = buf.toString();
        } else {
            ret = getBaseUrl() + "level" + aTile.getZoomLevel() + "/"
                    + String.format(Locale.ENGLISH, "%04d", aTile.getX() >> 1)
                    + "/tile_" + String.format(Locale.ENGLISH, "%04d", aTile.getY() >> 1)
                    + tileNumberToPart(aTile.getX(), aTile.getY())
                    + mImageFilenameEnding;
        }

        return ret;
    }

    protected static void replacePattern(StringBuilder working, String patternToReplace, String replacement) {
        // Replaces every occurrence, searching again from the start after each replacement.
        while (working.indexOf(patternToReplace) != -1) {
            int index = working.indexOf(patternToReplace);
            working.replace(index, index + patternToReplace.length(), replacement);
        }
    }

}
