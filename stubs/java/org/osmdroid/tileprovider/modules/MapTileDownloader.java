// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.MapTileDownloader: fetches
// a tile from the tile source's URL, hands its bytes to the file cache and decodes them.
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapTileDownloader extends MapTileModuleProviderBase {

	private final IFilesystemCache mFilesystemCache;
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;
	private ITileSource mTileSource;

	public MapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache, final INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
		mTileSource = pTileSource;
		mFilesystemCache = pFilesystemCache;
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
	}

	private final TileLoader mTileLoader = new TileLoader() {
		@Override
		protected Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			if (!(mTileSource instanceof XYTileSource))
				return null;
			if (mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getNetworkAvailable())
				return null;
			final MapTile tile = pState.getMapTile();
			final String url = ((XYTileSource) mTileSource).getTileURLString(tile);
			try {
				final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final InputStream in = conn.getInputStream();
				final byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				in.close();
				final byte[] data = out.toByteArray();
				if (mFilesystemCache != null)
					mFilesystemCache.saveFile(mTileSource, tile, data);
				return mTileSource.getDrawable2(data);
			} catch (final IOException e) {
				return null;
			} catch (final BitmapTileSourceBase.LowMemoryException e) {
				pState.error_code = 2;
				throw new CantContinueException(e);
			}
		}
	};

	@Override
	protected Runnable getTileLoader() {
		return mTileLoader;
	}

	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 22;
	}

	@Override
	public void setTileSource(final ITileSource tileSource) {
		mTileSource = tileSource;
	}
}
