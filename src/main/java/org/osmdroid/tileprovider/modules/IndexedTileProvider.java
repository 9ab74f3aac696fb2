/*
 * Reads cached tiles from the indexed files and turns them into drawables; it never uses the
 * network. TileLoader asks the shared IndexedTileWriter for the stream of the tile's zoom level,
 * reads the tile bytes with getTile, and decodes them through the tile source's getDrawable2.
 * setWriter has to be called before any tile is loaded, and the constructor sets the size of the
 * filesystem thread pool.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tile provider that fetches already present caches. Tiles are stored in an indexed file system!!!
 *
 */
public class IndexedTileProvider extends MapTileFileStorageProviderBase {

    private final static Logger logger = LoggerFactory.getLogger(IndexedTileProvider.class);

    /**
     * Tile loader used by the file system provider.
     */
    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        /**
         * Returns null when there is no tile source, no SD card, no open stream for the level, or
         * no stored tile. A low-memory decode failure is turned into CantContinueException
         * instead.
         */
        @Override
        public Drawable loadTile(final MapTileRequestState pState) throws MapTileModuleProviderBase.CantContinueException {

            Drawable tiledDrawable = null;
            if (mTileSource == null)
                logger.error("no tile source!!!");
            else {
                MapTile tile = pState.getMapTile();

                if (getSdCardAvailable()) {
                    try {
                        // The first request for a level opens that level's stream; if the source's
                        // timestamp is newer than the index, the level's files are deleted first.
                        IndexedTileOutputStream idx = writer.getStream(mTileSource, tile.getZoomLevel());
                        if (idx != null) {
                            byte[] data = idx.getTile(tile.getX(), tile.getY());
                            if (data != null) {
                                // Can return null for bytes it cannot decode; only that case is
                                // logged.
                                tiledDrawable = mTileSource.getDrawable2(data);
                                if (tiledDrawable == null)
                                    logger.error("decoding error! " + tile);
                            }
                        }
                    } catch (BitmapTileSourceBase.LowMemoryException e) {
                        // low memory, terminate
                        pState.error_code = 2;
                        // error_code is set to 2 on the request state before the exception is
                        // rethrown.
                        throw new CantContinueException(e);
                    }
                }
            }
            return tiledDrawable;
        }
    }

    /**
     * Not final: setTileSource replaces it, and the loader reads it on every request.
     */
    protected ITileSource mTileSource;
    /**
     * Created on first use by getTileLoader, then reused for all requests.
     */
    private TileLoader mTileLoader;
    /**
     * Shared with the downloader through MapTileProviderIndexed, so tiles it saves become readable
     * here.
     */
    private IndexedTileWriter writer;

    /**
     * Creates the provider for the given tile source.
     *
     * @param pRegisterReceiver a {@link IRegisterReceiver}
     */
    public IndexedTileProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource aTileSource, final long pMaximumCachedFileAge, AllocatedBitmapProvider bitmapProvider) {
        // Thread count is clamped to between 1 and the smaller of
        // NUMBER_OF_TILE_FILESYSTEM_THREADS and one less than the processor count. For example, 4
        // cores give at most 3 threads, and a single core gives 0, raised to 1. The boolean
        // argument is whether the source is a TalneLioOverlaySource, and 40 is passed as the last
        // argument.
        super(aTileSource instanceof TalneLioOverlaySource, pRegisterReceiver, Math.max(1, Math.min(
                        NUMBER_OF_TILE_FILESYSTEM_THREADS, Runtime.getRuntime().availableProcessors() - 1)),
                40);
        mTileSource = aTileSource;
        // The bitmap provider is installed only on BitmapTileSourceBase sources; other sources are
        // not given one.
        if (mTileSource instanceof BitmapTileSourceBase) {
            BitmapTileSourceBase bmpSource = (BitmapTileSourceBase) mTileSource;
            bmpSource.setBitmapProvider(bitmapProvider);
        }
    }

    public void setWriter(IndexedTileWriter writer) {
        this.writer = writer;
    }

    @Override
    protected Runnable getTileLoader() {
        // Not synchronized; it builds one loader and returns it on every later call.
        if (mTileLoader == null)
            mTileLoader = new TileLoader();
        return mTileLoader;
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        // Falls back to 0 when no tile source is set.
        return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        // Falls back to 22 when no tile source is set.
        return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 22;
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
        // Only the field changes; streams the writer has already opened stay cached under their
        // zoom level.
        mTileSource = tileSource;
    }
}
