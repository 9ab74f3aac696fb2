/*
 * Builds a tile provider chain that uses one shared IndexedTileWriter. An indexed file cache
 * provider is added to the provider list before a network downloader, and both are handed the same
 * writer. Tiles the downloader saves through the writer therefore go into the same per-zoom
 * indexed files that the file provider reads. detach stops the writer, which closes every stream
 * it has opened.
 */
package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.IndexedTileProvider;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * A tile provider that maintains an online cache of tiles. The tiles are stored in an indexed file!!!! (not in separate jpeg files!)
 *
 */
public class MapTileProviderIndexed extends MapTileProviderArray {

    /** Creates one using Android application resources. */
    public MapTileProviderIndexed(final Context pContext, final ITileSource aTileSource) {
        // Delegates with the default register receiver and network availability check, then calls
        // refreshPackagePath with the context after the providers exist.
        this(pContext, new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), aTileSource);
        packageConst.refreshPackagePath(pContext);
    }

    private final IndexedTileWriter tileWriter;

    public MapTileProviderIndexed(final Context context, final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource aTileSource) {
        super(aTileSource, pRegisterReceiver);

        // Created before either provider because both take it: the file provider reads through it
        // and the downloader writes through it.
        tileWriter = new IndexedTileWriter(context);

        // maximum cache age: 15 years
        IndexedTileProvider fileSystemProvider = new IndexedTileProvider(pRegisterReceiver, aTileSource, 1000L * 60 * 60 * 24 * 365 * 15, mTileCache.getBitmapProvider());
        // Must be set before any tile is loaded, because the file provider's loader calls
        // getStream on this writer without a null check.
        fileSystemProvider.setWriter(tileWriter);
        mTileProviderList.add(fileSystemProvider);

        // Receives the same writer, so whatever this downloader saves through it goes into the
        // indexed files the file provider reads.
        MapTileDownloader downloaderProvider = new MapTileDownloader(aTileSource, tileWriter, aNetworkAvailablityCheck);

        mTileProviderList.add(downloaderProvider);
    }

    @Override
    public void detach() {
        super.detach();
        if (tileWriter == null)
            return;
        // Closes each per-zoom stream the writer has opened, which flushes its queued tiles first.
        tileWriter.stop();
    }
}
