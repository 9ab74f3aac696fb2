// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.MapTileProviderBase: hands out
// tiles of one tile source from memory and caches loaded ones; tells a handler when a tile came in.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileProviderBase implements IMapTileProviderCallback, OpenStreetMapTileProviderConstants {

	/** Message sent to the handler when a tile was loaded. */
	public static final int MAPTILE_SUCCESS_ID = 0;

	protected final MapTileCache mTileCache;
	protected Handler mTileRequestCompleteHandler;
	private ITileSource mTileSource;

	public MapTileProviderBase(final ITileSource pTileSource) {
		mTileSource = pTileSource;
		mTileCache = new MapTileCache(CACHE_MAPTILECOUNT_DEFAULT);
	}

	/** The tile if it is at hand, else null; a missing tile is requested. */
	public abstract Drawable getMapTile(MapTile pTile);

	public abstract void detach();

	public ITileSource getTileSource() {
		return mTileSource;
	}

	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
		mTileCache.clear();
	}

	/** Keeps at least this many tiles in memory. */
	public void ensureCapacity(final int tiles) {
		mTileCache.ensureCapacity(tiles);
	}

	public void setTileRequestCompleteHandler(final Handler handler) {
		mTileRequestCompleteHandler = handler;
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState pState, final Drawable pDrawable) {
		mTileCache.putTile(pState.getMapTile(), pDrawable);
		if (mTileRequestCompleteHandler != null)
			mTileRequestCompleteHandler.sendEmptyMessage(MAPTILE_SUCCESS_ID);
	}

	@Override
	public void mapTileRequestFailed(final MapTileRequestState pState) {
	}

	@Override
	public void mapTileRequestDropped(final MapTileRequestState pState) {
	}
}
