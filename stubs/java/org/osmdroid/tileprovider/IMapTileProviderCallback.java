// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.IMapTileProviderCallback: where a
// tile module reports a loaded, failed or dropped tile request.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

public interface IMapTileProviderCallback {
	void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable);

	void mapTileRequestFailed(MapTileRequestState aState);

	/** The request was given up unanswered, e.g. by a full queue; it may be asked again. */
	void mapTileRequestDropped(MapTileRequestState aState);
}
