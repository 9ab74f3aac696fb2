// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.MapTileProviderArray: asks its tile
// modules in order (e.g. the file cache, then the network) until one delivers a tile.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProviderArray extends MapTileProviderBase {

	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();
	private final Set<MapTile> mWorking = new HashSet<MapTile>();

	public MapTileProviderArray(final ITileSource pTileSource, final IRegisterReceiver pRegisterReceiver) {
		super(pTileSource);
	}

	@Override
	public Drawable getMapTile(final MapTile pTile) {
		final ITileSource source = getTileSource();
		// a source may answer a tile itself, e.g. a shade outside its area
		if (source instanceof BitmapTileSourceBase) {
			final Drawable pre = ((BitmapTileSourceBase) source).hasPreAssemled(pTile);
			if (pre != null)
				return pre;
		}
		final Drawable cached = mTileCache.getMapTile(pTile);
		if (cached != null)
			return cached;
		synchronized (mWorking) {
			if (!mWorking.add(pTile))
				return null;
		}
		nextProvider(new MapTileRequestState(pTile, mTileProviderList, this));
		return null;
	}

	/** True while a request for the tile is under way. */
	public boolean isWorking(final MapTile pTile) {
		synchronized (mWorking) {
			return mWorking.contains(pTile);
		}
	}

	private void nextProvider(final MapTileRequestState pState) {
		final int zoom = pState.getMapTile().getZoomLevel();
		MapTileModuleProviderBase provider;
		// Only the zoom range is checked here; osmdroid's MapTileProviderArray also skips a module
		// that uses a data connection when the provider is set not to use one.
		do {
			provider = pState.getNextProvider();
		} while (provider != null && (zoom < provider.getMinimumZoomLevel() || zoom > provider.getMaximumZoomLevel()));
		if (provider == null) {
			synchronized (mWorking) {
				mWorking.remove(pState.getMapTile());
			}
			super.mapTileRequestFailed(pState);
		} else
			provider.loadMapTileAsync(pState);
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState pState, final Drawable pDrawable) {
		synchronized (mWorking) {
			mWorking.remove(pState.getMapTile());
		}
		super.mapTileRequestCompleted(pState, pDrawable);
	}

	@Override
	public void mapTileRequestFailed(final MapTileRequestState pState) {
		nextProvider(pState);
	}

	@Override
	public void mapTileRequestDropped(final MapTileRequestState pState) {
		synchronized (mWorking) {
			mWorking.remove(pState.getMapTile());
		}
	}

	@Override
	public void detach() {
		for (MapTileModuleProviderBase provider : mTileProviderList)
			provider.detach();
		mTileCache.clear();
		synchronized (mWorking) {
			mWorking.clear();
		}
	}
}
