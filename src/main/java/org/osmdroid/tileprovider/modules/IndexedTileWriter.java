/*
 * Keeps one lazily opened IndexedTileOutputStream per zoom level, shared by IndexedTileProvider's
 * reads and by saveFile's writes. Before a level is opened, its three files are deleted if the
 * tile source's timestamp is later than the tile index file's last-modified time. stop closes
 * every stream opened so far.
 */
package org.osmdroid.tileprovider.modules;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileWriter implements OpenStreetMapTileProviderConstants, IFilesystemCache {

    private final static Logger logger = LoggerFactory.getLogger(IndexedTileWriter.class);
    /**
     * One slot per zoom level from 0 to 21; any level outside that range throws
     * ArrayIndexOutOfBoundsException in getStream.
     */
    private final IndexedTileOutputStream[] indicies = new IndexedTileOutputStream[22];

    private Context mContext;

    @SuppressWarnings("unused")
    private IndexedTileWriter() {
        // forces callers to pass a context
    }

    public IndexedTileWriter(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so concurrent readers and savers open a level only once. A stream that fails
     * isOpen is not kept, so the next call tries to open it again. For example, a source stamped
     * later than an existing index file causes all three of that level's files to be deleted and
     * an empty stream to be created.
     */
    synchronized IndexedTileOutputStream getStream(ITileSource pTileSource, int aLevel) {
        if (indicies[aLevel] == null) {
            Calendar modificationTime = pTileSource.timestamp();
            if (modificationTime != null) {
                String filename = IndexedTileOutputStream.tileIndexName(pTileSource.getBaseDirectory(), pTileSource.name(), aLevel);
                File file = new File(filename);
                if (file != null && file.exists()) {
                    Date indexModificationTime = new Date(file.lastModified());
                    if (modificationTime.getTime().after(indexModificationTime)) {
                        IndexedTileOutputStream.deleteFile(pTileSource.getBaseDirectory(), pTileSource.name(), aLevel);
                    }
                }
            }
            indicies[aLevel] = new IndexedTileOutputStream(mContext, pTileSource.getBaseDirectory(), pTileSource.name(), aLevel);
            if (!indicies[aLevel].isOpen()) {
                indicies[aLevel] = null;
            }
        }
        return indicies[aLevel];
    }

    /**
     * Closes each opened stream but leaves it in its slot, so getStream keeps returning the closed
     * stream afterwards.
     */
    public void stop() {
        for (IndexedTileOutputStream idx : indicies) {
            if (idx != null)
                idx.close();
        }
    }

    @Override
    public boolean saveFile(ITileSource pTileSource, MapTile pTile, byte[] pData) {
        IndexedTileOutputStream idx = getStream(pTileSource, pTile.getZoomLevel());
        if (idx == null)
            return false;
        try {
            return idx.writeTile(pTile.getX(), pTile.getY(), pTile.getZoomLevel(), pData);
        } catch (IOException ignore) {
            logger.error("saveBitmap ", "save() FAILURE " + pTile.getX() + "/" + pTile.getY());
            return false;
        }
    }
}
