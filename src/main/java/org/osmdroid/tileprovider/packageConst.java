package org.osmdroid.tileprovider;

import android.content.Context;

import java.io.File;

/**
 * The folder of this package's tile storage. Every tile source stores its tiles beneath it.
 */
public class packageConst {

	private static String tilePath;

	/**
	 * Points the tile storage at the package's external cache folder, or its internal cache folder
	 * when there is no external storage.
	 */
	public static void refreshPackagePath(Context context) {
		File base = context.getExternalCacheDir();
		if (base == null)
			base = context.getCacheDir();
		tilePath = new File(base, "tiles").getAbsolutePath();
	}

	/**
	 * @return the tile folder, or null before refreshPackagePath was called
	 */
	public static String getTilePath() {
		return tilePath;
	}
}
