// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.MapTileModuleProviderBase:
// one way of loading tiles (files, network); its loader runs on the shared WorkingThreadPool and
// takes the newest pending request first.
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileModuleProviderBase implements OpenStreetMapTileProviderConstants {

	private final int mThreadPoolSize;
	private final int mPendingQueueSize;
	private final LinkedHashMap<MapTile, MapTileRequestState> mPending = new LinkedHashMap<MapTile, MapTileRequestState>();

	public MapTileModuleProviderBase(final int pThreadPoolSize, final int pPendingQueueSize) {
		mThreadPoolSize = pThreadPoolSize;
		mPendingQueueSize = pPendingQueueSize;
	}

	protected abstract Runnable getTileLoader();

	public abstract boolean getUsesDataConnection();

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public abstract void setTileSource(ITileSource tileSource);

	public String getName() {
		return getClass().getSimpleName();
	}

	public String getThreadGroupName() {
		return getName();
	}

	public void loadMapTileAsync(final MapTileRequestState pState) {
		synchronized (mPending) {
			// the oldest request is dropped when the queue is full; its tile may be asked for again
			if (mPending.size() >= mPendingQueueSize) {
				final Iterator<MapTileRequestState> it = mPending.values().iterator();
				final MapTileRequestState oldest = it.next();
				it.remove();
				oldest.getCallback().mapTileRequestDropped(oldest);
			}
			mPending.put(pState.getMapTile(), pState);
		}
		try {
			WorkingThreadPool.getInstance(mThreadPoolSize, mPendingQueueSize).service().execute(getTileLoader());
		} catch (RejectedExecutionException e) {
			// the pool was stopped meanwhile; a new one takes the next request
			WorkingThreadPool.getInstance(mThreadPoolSize, mPendingQueueSize).service().execute(getTileLoader());
		}
	}

	public void detach() {
		synchronized (mPending) {
			mPending.clear();
		}
	}

	private MapTileRequestState nextRequest() {
		synchronized (mPending) {
			MapTileRequestState newest = null;
			for (MapTileRequestState state : mPending.values())
				newest = state;
			if (newest != null)
				mPending.remove(newest.getMapTile());
			return newest;
		}
	}

	public static class CantContinueException extends Exception {
		private static final long serialVersionUID = 146526524087765133L;

		public CantContinueException(final String pDetailMessage) {
			super(pDetailMessage);
		}

		public CantContinueException(final Throwable pThrowable) {
			super(pThrowable);
		}
	}

	/** Takes one pending request per run and reports its result. */
	protected abstract class TileLoader implements Runnable {

		protected abstract Drawable loadTile(MapTileRequestState pState) throws CantContinueException;

		@Override
		public final void run() {
			final MapTileRequestState state = nextRequest();
			if (state == null)
				return;
			Drawable result = null;
			try {
				result = loadTile(state);
			} catch (final CantContinueException e) {
				// e.g. low memory: this module gives the tile up, the next one may try
				result = null;
			} catch (final RuntimeException e) {
				result = null;
			}
			if (result != null)
				state.getCallback().mapTileRequestCompleted(state, result);
			else
				state.getCallback().mapTileRequestFailed(state);
		}
	}
}
