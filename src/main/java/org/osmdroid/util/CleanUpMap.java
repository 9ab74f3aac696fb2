package org.osmdroid.util;

import java.io.File;

import org.osmdroid.tileprovider.packageConst;
import org.osmdroid.tileprovider.modules.WorkingThreadPool;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;

/**
 * Frees what the map keeps once it is left: the tile loading threads, the pooled bitmaps and the
 * stored tiles of frames more than a day old. A map still shown starts new threads and bitmaps as
 * it needs them. Deleting files takes a while, so callers run this on a thread of its own.
 */
public class CleanUpMap {

	/** Frames older than this are not shown again. */
	private static final long MAX_FRAME_AGE = 24L * 60 * 60 * 1000;

	public static void start() {
		WorkingThreadPool.stop();
		AllocatedBitmapProvider.getInstance().clear();
		String path = packageConst.getTilePath();
		File[] sources = path != null ? new File(path).listFiles() : null;
		if (sources == null)
			return;
		long oldest = System.currentTimeMillis() - MAX_FRAME_AGE;
		// a frame's tiles lie in <descriptor id>/<frame time in ms>
		for (File source : sources) {
			File[] frames = source.listFiles();
			if (frames != null)
				for (File frame : frames)
					if (frame.isDirectory() && frame.getName().matches("\\d+") && Long.parseLong(frame.getName()) < oldest)
						delete(frame);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
