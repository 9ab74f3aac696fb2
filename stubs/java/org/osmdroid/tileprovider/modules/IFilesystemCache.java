// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.IFilesystemCache: where
// downloaded tile bytes are stored.
package org.osmdroid.tileprovider.modules;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public interface IFilesystemCache {
	boolean saveFile(ITileSource pTileSource, MapTile pTile, byte[] pData);
}
