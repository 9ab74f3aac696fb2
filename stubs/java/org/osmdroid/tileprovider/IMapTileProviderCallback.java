// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.IMapTileProviderCallback: where a
// tile module reports a loaded or failed tile.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

public interface IMapTileProviderCallback {
	void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable);

	void mapTileRequestFailed(MapTileRequestState aState);
}
