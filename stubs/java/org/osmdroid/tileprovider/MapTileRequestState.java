// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.MapTileRequestState: one tile
// request passed along the tile modules in turn.
package org.osmdroid.tileprovider;

import java.util.LinkedList;
import java.util.List;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MapTileRequestState {

	private final MapTile mMapTile;
	private final LinkedList<MapTileModuleProviderBase> mProviderQueue;
	private final IMapTileProviderCallback mCallback;
	/** Why the last module gave up: 2 = low memory. */
	public int error_code;

	public MapTileRequestState(final MapTile mapTile, final List<MapTileModuleProviderBase> providers, final IMapTileProviderCallback callback) {
		mMapTile = mapTile;
		mProviderQueue = new LinkedList<MapTileModuleProviderBase>(providers);
		mCallback = callback;
	}

	public MapTile getMapTile() {
		return mMapTile;
	}

	public IMapTileProviderCallback getCallback() {
		return mCallback;
	}

	public MapTileModuleProviderBase getNextProvider() {
		return mProviderQueue.poll();
	}
}
