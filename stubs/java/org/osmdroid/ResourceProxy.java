// Stand-in for the modified osmdroid's org.osmdroid.ResourceProxy: names of the tile sources and
// bitmaps, and the resources they come from.
package org.osmdroid;

import android.content.res.Resources;
import android.graphics.Bitmap;

public interface ResourceProxy {

	enum string {
		base, talnelio, talnelio_sat
	}

	enum bitmap {
		unknown
	}

	Bitmap getBitmap(bitmap pResId);

	Resources getResources();
}
