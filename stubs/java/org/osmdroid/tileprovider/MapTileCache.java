// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.MapTileCache: the most recently
// used tiles in memory; the bitmaps of dropped tiles go back to the bitmap pool.
package org.osmdroid.tileprovider;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;

public class MapTileCache {

	private int mCapacity;
	private final LinkedHashMap<MapTile, Drawable> mCache;

	public MapTileCache(final int capacity) {
		mCapacity = capacity;
		mCache = new LinkedHashMap<MapTile, Drawable>(capacity + 2, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<MapTile, Drawable> eldest) {
				if (size() <= mCapacity)
					return false;
				release(eldest.getValue());
				return true;
			}
		};
	}

	public AllocatedBitmapProvider getBitmapProvider() {
		return AllocatedBitmapProvider.getInstance();
	}

	/** Keeps at least the given number of tiles, e.g. all that the screen shows. */
	public synchronized void ensureCapacity(final int capacity) {
		if (capacity > mCapacity)
			mCapacity = capacity;
	}

	public synchronized Drawable getMapTile(final MapTile aTile) {
		return mCache.get(aTile);
	}

	public synchronized void putTile(final MapTile aTile, final Drawable aDrawable) {
		if (aDrawable != null)
			mCache.put(aTile, aDrawable);
	}

	public synchronized boolean containsTile(final MapTile aTile) {
		return mCache.containsKey(aTile);
	}

	public synchronized void clear() {
		for (Drawable d : mCache.values())
			release(d);
		mCache.clear();
	}

	private void release(final Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			getBitmapProvider().put(((BitmapDrawable) d).getBitmap());
	}
}
