/*
 * Stand-in for Google Maps' TileOverlay: the tiles of its provider, loaded off the UI thread when
 * the map first shows them and kept until clearTileCache.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay {

	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "TileOverlay");
		t.setDaemon(true);
		return t;
	});

	private final TileProvider provider;
	private final Map<String, Bitmap> tiles = new HashMap<>();
	private final Set<String> loading = new HashSet<>();

	public TileOverlay(TileOverlayOptions options) {
		provider = options.getTileProvider();
	}

	public synchronized void clearTileCache() {
		tiles.clear();
	}

	/**
	 * The image of a tile if it is loaded (null for none); else it starts loading it and calls
	 * onLoaded once it is there (used by the map stand-in that draws the overlay).
	 */
	public synchronized Bitmap getTileBitmap(final int x, final int y, final int zoom, final Runnable onLoaded) {
		final String key = zoom + "/" + x + "/" + y;
		if (!tiles.containsKey(key) && loading.add(key)) {
			sLoader.execute(() -> {
				Tile tile = provider.getTile(x, y, zoom);
				synchronized (TileOverlay.this) {
					loading.remove(key);
					if (tile != null) {
						tiles.put(key, (tile.data != null) ? BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length) : null);
					}
				}
				if (tile != null) {
					onLoaded.run();
				}
			});
		}
		return tiles.get(key);
	}
}
