// Stand-in for the modified osmdroid's org.osmdroid.views.overlay.TilesOverlay: lays the visible
// tiles of a tile provider, and a loading tile where one is missing.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.MapView;

public class TilesOverlay extends Overlay {

	protected final MapTileProviderBase mTileProvider;
	protected BitmapDrawable mLoadingTile;
	protected int mLoadingBackgroundColor = Color.rgb(216, 208, 208);
	protected int mLoadingLineColor = Color.rgb(200, 192, 192);
	protected Paint loadingPaint;
	private final Rect mVisible = new Rect();

	public TilesOverlay(final MapTileProviderBase aTileProvider, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mTileProvider = aTileProvider;
	}

	/** What is drawn while a tile is missing; none here. */
	Drawable getLoadingTile(final int pTileX, final int pTileY, final int pZoomLevel) {
		// Null here, so a missing tile leaves its square blank, unlike osmdroid, which draws a
		// grid in the loading colours.
		return null;
	}

	@Override
	protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow)
			return;
		final int zoom = osmv.getZoomLevel(false);
		final int tileSize = TileSystem.getTileSize();
		osmv.getVisibleMapRect(mVisible);
		final int last = (1 << zoom) - 1;
		// Columns and rows are clamped to the map here, unlike osmdroid, which wraps tile numbers
		// and repeats the world.
		final int left = Math.max(0, Math.floorDiv(mVisible.left, tileSize));
		final int top = Math.max(0, Math.floorDiv(mVisible.top, tileSize));
		final int right = Math.min(last, Math.floorDiv(mVisible.right, tileSize));
		final int bottom = Math.min(last, Math.floorDiv(mVisible.bottom, tileSize));
		mTileProvider.ensureCapacity((right - left + 1) * (bottom - top + 1));
		final ITileSource source = mTileProvider.getTileSource();
		final boolean inRange = source == null
				|| (zoom >= source.getMinimumZoomLevel() && zoom <= source.getMaximumZoomLevel());
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				Drawable tile = inRange ? mTileProvider.getMapTile(new MapTile(zoom, x, y)) : null;
				if (tile == null)
					tile = getLoadingTile(x, y, zoom);
				if (tile != null) {
					tile.setBounds(x * tileSize, y * tileSize, (x + 1) * tileSize, (y + 1) * tileSize);
					tile.draw(c);
				}
			}
		}
	}
}
