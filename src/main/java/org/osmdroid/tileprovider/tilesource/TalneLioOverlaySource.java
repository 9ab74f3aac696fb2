/*
 * Overlay tile source for one time frame of one map descriptor. The static factory builds the
 * name, zoom range and single base URL from the descriptor and a Calendar, then records the
 * descriptor and the frame id. The zoom limits always come from the descriptor's first map, and
 * ordinal reports the frame id instead of the parent's constant. For tiles outside the
 * descriptor's coverage, hasPreAssemled can supply a translucent black square in place of a
 * downloaded image, controlled by setBlackMode (on by default).
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.Calendar;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class TalneLioOverlaySource extends TalneLioTileSource {

    protected MapParameterDescriptor fromMap;
    protected int frameId;
    private boolean useBlackRects = true;
    private ShapeDrawable blackRect;

    protected TalneLioOverlaySource(String aName,
                                      ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
                                      String aImageFilenameEnding,
                                      String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel,
              aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mDebug = "TalneLioOverlaySource";
    }

    private ShapeDrawable getBlackRect() {
        if (blackRect == null) {
            final ShapeDrawable blackRect = new ShapeDrawable(new RectShape());
            blackRect.setBounds(0, 0, getTileSizePixels(), getTileSizePixels());
            // ARGB colour with alpha 0x50 (80 of 255, about 31% opaque) black, so the map beneath
            // still shows through the square.
            blackRect.getPaint().setColor(0x50000000);
            this.blackRect = blackRect;
        }
        return blackRect;
    }

    public MapParameterDescriptor getDescriptor() {
        return fromMap;
    }

    public void setBlackMode(boolean value) {
        useBlackRects = value;
    }

    public static TalneLioOverlaySource factory(MapGroup group,
                                                  MapParameterDescriptor map,
                                                  Calendar d, int id, boolean blackMode) {
        final TalneLioOverlaySource ret = factory(group, map, d, id);
        ret.setBlackMode(blackMode);
        return ret;
    }

    public static TalneLioOverlaySource factory(MapGroup group,
                                                  MapParameterDescriptor map,
                                                  Calendar d, int id) {
        if (map.id() == null) {
            throw new IllegalArgumentException();
        }

        // The name joins the map id and the frame time in milliseconds, so id radar at time 1000
        // gives radar/1000 and each frame gets its own name; the tile size is fixed at 256.
        final TalneLioOverlaySource ret = new TalneLioOverlaySource(
                map.id() + "/" + d.getTimeInMillis(),
                ResourceProxy.string.talnelio_sat, map.maps.get(0).minZoom(), map.maps.get(0).maxZoom(), 256,
                map.getExtension(), new String[]{map.getUrlParameter(d)});

        ret.fromMap = map;
        ret.frameId = id;
        ret.mDebug = "TalneLioOverlaySource " + id;
        return ret;
    }

    @Override
    public int ordinal() {
        return frameId;
    }

    @Override
    public int getMinimumZoomLevel() {
        return fromMap.maps.get(0).minZoom();
    }

    @Override
    public int getMaximumZoomLevel() {
        return fromMap.maps.get(0).maxZoom();
    }


    @Override
    public Drawable hasPreAssemled(MapTile tile) {
        // && binds tighter than ?:, so the square is returned only when the tile lies outside the
        // covered area and black mode is on; in every other case the result is null.
        return !fromMap.contains(tile.getX(), tile.getY(),
                tile.getZoomLevel()) && useBlackRects ? getBlackRect() : null;
    }
}
