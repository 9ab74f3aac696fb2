// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase:
// a tile module that reads the tile storage of this device.
package org.osmdroid.tileprovider.modules;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.packageConst;

public abstract class MapTileFileStorageProviderBase extends MapTileModuleProviderBase {

	/** True for the frames of a weather overlay, false for the background map. */
	protected final boolean mIsOverlay;

	public MapTileFileStorageProviderBase(final boolean isOverlay, final IRegisterReceiver pRegisterReceiver, final int pThreadPoolSize, final int pPendingQueueSize) {
		super(pThreadPoolSize, pPendingQueueSize);
		mIsOverlay = isOverlay;
	}

	/** Whether the tile storage folder can be used. */
	protected boolean getSdCardAvailable() {
		final String path = packageConst.getTilePath();
		if (path == null)
			return false;
		final File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
