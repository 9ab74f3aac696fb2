package org.osmdroid.util;

import org.osmdroid.tileprovider.modules.WorkingThreadPool;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;

/**
 * Frees what the map keeps beyond its views once it is left: the tile loading threads and the
 * pooled bitmaps. A map still shown starts new threads and bitmaps as it needs them.
 */
public class CleanUpMap {

	public static void start() {
		WorkingThreadPool.stop();
		AllocatedBitmapProvider.getInstance().clear();
	}
}
