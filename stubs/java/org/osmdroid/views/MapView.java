// Stand-in for the modified osmdroid's org.osmdroid.views.MapView: a Web Mercator map that lays the
// background tiles and the frames of the chosen weather overlay from the project's own tile
// providers, draws its overlays, pans and zooms, and steps through the overlay's frames.
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource512;
import org.osmdroid.tileprovider.util.Dtgs;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TalneLioTilesOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapView extends View implements Observer {

	/** Scale of a pinch under way; 1 when none is. */
	public float mMultiTouchScale = 1.0f;

	private final int mTileSize;
	private final ResourceProxy mResourceProxy;
	private final MapTileProviderBase mTileProvider;
	private final TilesOverlay mMapOverlay;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final Projection mProjection = new Projection();
	private final MapController mController = new MapController(this);
	private final ScaleGestureDetector mScaleDetector;
	private final Rect mScreenRect = new Rect();

	private int mZoomLevel;
	private int mCenterX;
	private int mCenterY;
	private int mMaxAllowedZoom = 999;
	private BoundingBoxE6 mScrollableAreaLimit;
	private boolean mMultiTouchControls;
	private float mLastX;
	private float mLastY;

	/** One time step of the overlay: its time, its tiles and the layer that lays them. */
	private static class Frame {
		final Calendar dtg;
		final MapTileProviderArray provider;
		final TilesOverlay overlay;

		Frame(Calendar dtg, MapTileProviderArray provider, TilesOverlay overlay) {
			this.dtg = dtg;
			this.provider = provider;
			this.overlay = overlay;
		}
	}

	private MapEngineConfig mConfig;
	private MapGroup mGroup;
	private MapGroup mAutoGroup;
	private MapParameterDescriptor mDescriptor;
	private final List<Frame> mFrames = new ArrayList<Frame>();
	private int mAt;
	private int mProgressCount;
	private boolean mPlay;
	/** Forecast frames shown at most. */
	private int mMaxForecast = 3;
	private IMapViewObserver mMapObserver;

	private final Observable mObservable = new Observable() {
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};

	/** A tile came in: draw it and count the frames still loading. */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
			requestFrameTiles();
		}
	};

	private final Runnable mAnimator = new Runnable() {
		@Override
		public void run() {
			if (mPlay && !mFrames.isEmpty()) {
				step(1);
				mHandler.postDelayed(this, mDescriptor.displayTimeInterval());
			}
		}
	};

	public MapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider) {
		super(context);
		mTileSize = tileSizePixels;
		TileSystem.setTileSize(tileSizePixels);
		mResourceProxy = resourceProxy;
		mTileProvider = aTileProvider;
		mTileProvider.setTileRequestCompleteHandler(mHandler);
		mMapOverlay = new TalneLioTilesOverlay(context, aTileProvider, resourceProxy, null);
		final ITileSource source = aTileProvider.getTileSource();
		mZoomLevel = source != null ? source.getMinimumZoomLevel() : 0;
		mCenterX = mCenterY = TileSystem.MapSize(mZoomLevel) / 2;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMultiTouchScale *= detector.getScaleFactor();
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				final int levels = Math.round((float) (Math.log(mMultiTouchScale) / Math.log(2)));
				mMultiTouchScale = 1.0f;
				setZoom(mZoomLevel + levels);
			}
		});
	}

	// ===========================================================
	// Geometry
	// ===========================================================

	/** Turns E6 degrees into map pixels at the current zoom. */
	public class Projection {
		public int getZoomLevel() {
			return mZoomLevel;
		}

		public Point toMapPixels(final IGeoPoint in, final Point reuse) {
			return TileSystem.LatLongToPixelXY(in.getLatitudeE6() / 1E6, in.getLongitudeE6() / 1E6, mZoomLevel, reuse);
		}

		/** As toMapPixels; the map does not repeat, so there is one place per point. */
		public Point toMapPixelsYAware(final IGeoPoint in, final Point reuse) {
			return toMapPixels(in, reuse);
		}
	}

	public Projection getProjection() {
		return mProjection;
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setMultiTouchControls(final boolean on) {
		mMultiTouchControls = on;
	}

	public int getZoomLevel(final boolean aPending) {
		// The argument is ignored in this stub, because a zoom change takes effect at once and
		// nothing is ever pending. osmdroid returns the target level of a running zoom animation
		// when the argument is true.
		return mZoomLevel;
	}

	public float getMapFactor() {
		return mMultiTouchScale;
	}

	/** The screen in map pixels at the current zoom. */
	public Rect getScreenRect(final Rect reuse) {
		final Rect out = reuse == null ? new Rect() : reuse;
		out.set(mCenterX - getWidth() / 2, mCenterY - getHeight() / 2, mCenterX + (getWidth() + 1) / 2, mCenterY + (getHeight() + 1) / 2);
		return out;
	}

	/** The part of the map on the screen, in map pixels, while a pinch scales it. */
	public Rect getVisibleMapRect(final Rect reuse) {
		return mapRect(mMultiTouchScale, getWidth(), getHeight(), reuse);
	}

	private Rect mapRect(final float factor, final int width, final int height, final Rect reuse) {
		final Rect out = reuse == null ? new Rect() : reuse;
		final int halfWidth = (int) Math.ceil(width / factor / 2);
		final int halfHeight = (int) Math.ceil(height / factor / 2);
		out.set(mCenterX - halfWidth, mCenterY - halfHeight, mCenterX + halfWidth, mCenterY + halfHeight);
		return out;
	}

	public BoundingBoxE6 getBoundingBox() {
		return getBoundingBox(1.0f, getWidth(), getHeight(), null, null);
	}

	/** The area a view of width x height shows at the scale factor. */
	public BoundingBoxE6 getBoundingBox(final float factor, final int width, final int height, final Rect reuseRect, final BoundingBoxE6 reuse) {
		final Rect r = mapRect(factor, width, height, reuseRect);
		final GeoPoint northWest = TileSystem.PixelXYToLatLong(r.left, r.top, mZoomLevel, null);
		final GeoPoint southEast = TileSystem.PixelXYToLatLong(r.right, r.bottom, mZoomLevel, null);
		return new BoundingBoxE6(northWest.getLatitudeE6(), southEast.getLongitudeE6(), southEast.getLatitudeE6(), northWest.getLongitudeE6());
	}

	public IGeoPoint getMapCenter() {
		return TileSystem.PixelXYToLatLong(mCenterX, mCenterY, mZoomLevel, null);
	}

	public void setScrollableAreaLimit(final BoundingBoxE6 limit) {
		mScrollableAreaLimit = limit;
		setMapCenterPixels(mCenterX, mCenterY);
	}

	public void setMaxAllowedZoomLevel(final int zoom) {
		mMaxAllowedZoom = zoom;
		setZoom(mZoomLevel);
	}

	/** @return the zoom level set, within the tile source's range and the allowed maximum */
	int setZoom(final int zoom) {
		final ITileSource source = mTileProvider.getTileSource();
		int newZoom = Math.min(zoom, mMaxAllowedZoom);
		if (source != null)
			newZoom = Math.max(source.getMinimumZoomLevel(), Math.min(newZoom, source.getMaximumZoomLevel()));
		newZoom = Math.max(0, newZoom);
		if (newZoom != mZoomLevel) {
			final int diff = newZoom - mZoomLevel;
			mZoomLevel = newZoom;
			if (diff > 0)
				setMapCenterPixels(mCenterX << diff, mCenterY << diff);
			else
				setMapCenterPixels(mCenterX >> -diff, mCenterY >> -diff);
		}
		return mZoomLevel;
	}

	/** Centres the map on map pixels, kept within the map and the scrollable area. */
	void setMapCenterPixels(int x, int y) {
		int minX = 0, minY = 0, maxX = TileSystem.MapSize(mZoomLevel), maxY = maxX;
		if (mScrollableAreaLimit != null) {
			final Point p = TileSystem.LatLongToPixelXY(mScrollableAreaLimit.getLatNorthE6() / 1E6, mScrollableAreaLimit.getLonWestE6() / 1E6, mZoomLevel, null);
			minX = p.x;
			minY = p.y;
			TileSystem.LatLongToPixelXY(mScrollableAreaLimit.getLatSouthE6() / 1E6, mScrollableAreaLimit.getLonEastE6() / 1E6, mZoomLevel, p);
			maxX = p.x;
			maxY = p.y;
		}
		// This stub clamps the centre to the map's edges or to the scrollable area. osmdroid's
		// scrolling instead wraps positions that go past the edge of the world back around.
		mCenterX = Math.max(minX, Math.min(x, maxX));
		mCenterY = Math.max(minY, Math.min(y, maxY));
		if (mAutoGroup != null)
			selectDescriptor(mAutoGroup, pickDescriptor(mAutoGroup));
		requestFrameTiles();
		invalidate();
	}

	// ===========================================================
	// Drawing and touch
	// ===========================================================

	@Override
	protected void onDraw(final Canvas c) {
		final Rect screen = getScreenRect(mScreenRect);
		c.save();
		if (mMultiTouchScale != 1.0f)
			c.scale(mMultiTouchScale, mMultiTouchScale, getWidth() / 2f, getHeight() / 2f);
		c.translate(-screen.left, -screen.top);
		mMapOverlay.onManagedDraw(c, this);
		if (mAt < mFrames.size())
			mFrames.get(mAt).overlay.onManagedDraw(c, this);
		for (Overlay overlay : mOverlays)
			overlay.onManagedDraw(c, this);
		c.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestFrameTiles();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--)
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		if (mMultiTouchControls) {
			mScaleDetector.onTouchEvent(event);
			if (mScaleDetector.isInProgress() || event.getPointerCount() > 1)
				return true;
		}
		// Only dragging pans the map in this stub. osmdroid also flings the map with momentum and
		// zooms in one level on a double tap.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			setMapCenterPixels(mCenterX - (int) (event.getX() - mLastX), mCenterY - (int) (event.getY() - mLastY));
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	// ===========================================================
	// Configuration and weather overlays
	// ===========================================================

	/** Takes a configuration handed in as an Observer update. */
	@Override
	public void update(final Observable observable, final Object data) {
		if (data instanceof MapEngineConfig)
			updateConfiguration((MapEngineConfig) data);
	}

	public void updateConfiguration(final MapEngineConfig config) {
		mConfig = config;
		invalidate();
	}

	public MapEngineConfig getConfiguration() {
		return mConfig;
	}

	/** Observers get the shown descriptor as a MapParameterDescriptor[] when the frames change. */
	public void addObserver(final Observer observer) {
		mObservable.addObserver(observer);
	}

	public void setMapObserver(final IMapViewObserver observer) {
		mMapObserver = observer;
	}

	public String getSelectedId() {
		return mDescriptor != null ? mDescriptor.id() : null;
	}

	/** The legend of the shown descriptor, under the configuration's icon URL; null without one. */
	public String currentLegendUrl() {
		final String legend = mDescriptor != null ? mDescriptor.getLegend() : null;
		if (legend == null || legend.contains("://") || mConfig == null || mConfig.getBaseConfiguration().iconBaseURL == null)
			return legend;
		return mConfig.getBaseConfiguration().iconBaseURL + legend;
	}

	public void setMaximiumForecast(final int frames) {
		mMaxForecast = frames;
	}

	/** Shows the group's descriptor that covers the map centre, from now on also after moves. */
	public void setUseAutoSelect(final MapGroup group) {
		mAutoGroup = group;
		if (group != null)
			selectDescriptor(group, pickDescriptor(group));
	}

	public void setAutoSelectDisabled() {
		mAutoGroup = null;
	}

	/** Shows the descriptor of sub (or of its subgroups) that covers the map centre. */
	public void setNewOverlay(final MapGroup group, final MapGroup sub) {
		selectDescriptor(group, pickDescriptor(sub));
	}

	/** A menu entry chose the group. */
	void showMenu(final MapGroup group) {
		if (mMapObserver != null)
			mMapObserver.showMenu(group);
	}

	private MapParameterDescriptor pickDescriptor(final MapGroup group) {
		final IGeoPoint center = getMapCenter();
		final List<MapParameterDescriptor> all = new ArrayList<MapParameterDescriptor>();
		collectDescriptors(group, all);
		for (MapParameterDescriptor desc : all)
			if (desc.contains(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6))
				return desc;
		return all.isEmpty() ? null : all.get(0);
	}

	private static void collectDescriptors(final MapGroup group, final List<MapParameterDescriptor> into) {
		into.addAll(group.mapDescriptors());
		for (int i = 0; i < group.groupCount(); i++)
			collectDescriptors(group.groupAt(i), into);
	}

	/** Loads the frame times of the descriptor off the UI thread, then builds its frames. */
	private void selectDescriptor(final MapGroup group, final MapParameterDescriptor desc) {
		if (desc == null || desc == mDescriptor)
			return;
		mGroup = group;
		mDescriptor = desc;
		clearFrames();
		final String path = getContext().getCacheDir().getAbsolutePath();
		new AsyncTask<Void, Void, Dtgs>() {
			@Override
			protected Dtgs doInBackground(Void... params) {
				return MapEngineConfig.getDtgsForDescriptor(desc, null, path);
			}

			@Override
			protected void onPostExecute(Dtgs dtgs) {
				if (desc == mDescriptor && dtgs != null)
					buildFrames(dtgs);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void clearFrames() {
		stopPlay();
		final List<Frame> old = new ArrayList<Frame>(mFrames);
		mFrames.clear();
		mAt = 0;
		mProgressCount = 0;
		// closing the tile files waits for their writers, so it runs apart from the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Frame frame : old)
					frame.provider.detach();
			}
		}).start();
		invalidate();
	}

	/** One frame per time, forecast times up to the allowed count; shows the newest. */
	private void buildFrames(final Dtgs dtgs) {
		final long now = System.currentTimeMillis();
		int forecasts = 0;
		for (Dtgs.Dtg dtg : dtgs.getList()) {
			final Calendar time = dtg.getDate();
			if (mDescriptor.isForecast() && time.getTimeInMillis() > now && ++forecasts > mMaxForecast)
				break;
			final int id = mFrames.size();
			final TalneLioOverlaySource source = mTileSize == 512
					? TalneLioOverlaySource512.factory(mGroup, mDescriptor, time, id)
					: TalneLioOverlaySource.factory(mGroup, mDescriptor, time, id);
			final MapTileProviderIndexed provider = new MapTileProviderIndexed(getContext(), source);
			provider.setTileRequestCompleteHandler(mHandler);
			mFrames.add(new Frame(time, provider, new TilesOverlay(provider, mResourceProxy)));
		}
		if (mFrames.isEmpty())
			return;
		mAt = mFrames.size() - 1;
		mProgressCount = mFrames.size();
		if (mMapObserver != null)
			mMapObserver.newOverlay(mGroup, mDescriptor, mFrames.size());
		requestFrameTiles();
		mObservable.notifyObservers(new MapParameterDescriptor[] { mDescriptor });
		frameChanged();
	}

	/** Asks every frame for its visible tiles and counts the frames still waiting for some. */
	private void requestFrameTiles() {
		if (mFrames.isEmpty() || getWidth() == 0)
			return;
		final Rect visible = getVisibleMapRect(null);
		final int last = (1 << mZoomLevel) - 1;
		int loading = 0;
		for (Frame frame : mFrames) {
			final ITileSource source = frame.provider.getTileSource();
			if (mZoomLevel < source.getMinimumZoomLevel() || mZoomLevel > source.getMaximumZoomLevel())
				continue;
			final int left = Math.max(0, visible.left / mTileSize), right = Math.min(last, visible.right / mTileSize);
			final int top = Math.max(0, visible.top / mTileSize), bottom = Math.min(last, visible.bottom / mTileSize);
			frame.provider.ensureCapacity((right - left + 1) * (bottom - top + 1));
			boolean waiting = false;
			for (int y = top; y <= bottom; y++)
				for (int x = left; x <= right; x++) {
					final MapTile tile = new MapTile(mZoomLevel, x, y);
					if (frame.provider.getMapTile(tile) == null && frame.provider.isWorking(tile))
						waiting = true;
				}
			if (waiting)
				loading++;
		}
		if (loading != mProgressCount) {
			mProgressCount = loading;
			mObservable.notifyObservers(new MapParameterDescriptor[] { mDescriptor });
		}
	}

	// ===========================================================
	// Frame animation
	// ===========================================================

	/** Starts or stops the animation. @return true when it is stopped now */
	public boolean playPause() {
		if (mPlay)
			stopPlay();
		else if (!mFrames.isEmpty()) {
			mPlay = true;
			mHandler.postDelayed(mAnimator, mDescriptor.displayTimeInterval());
		}
		if (mMapObserver != null)
			mMapObserver.onPlayPause(mPlay);
		return !mPlay;
	}

	private void stopPlay() {
		mPlay = false;
		mHandler.removeCallbacks(mAnimator);
	}

	public boolean isPlay() {
		return mPlay;
	}

	public void next() {
		stopPlay();
		step(1);
	}

	public void previous() {
		stopPlay();
		step(-1);
	}

	public void setAt(final int frame) {
		stopPlay();
		if (frame >= 0 && frame < mFrames.size()) {
			mAt = frame;
			frameChanged();
		}
	}

	private void step(final int by) {
		if (mFrames.isEmpty())
			return;
		mAt = (mAt + by + mFrames.size()) % mFrames.size();
		frameChanged();
	}

	private void frameChanged() {
		invalidate();
		if (mMapObserver != null)
			mMapObserver.newFrame(mDescriptor, mFrames.get(mAt).dtg, mAt);
	}

	public int atFrame() {
		return mAt;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	/** Frames whose visible tiles are still loading. */
	public int getProgressCount() {
		return mProgressCount;
	}

	public Calendar firstDtg() {
		return mFrames.isEmpty() ? null : mFrames.get(0).dtg;
	}

	public Calendar lastDtg() {
		return mFrames.isEmpty() ? null : mFrames.get(mFrames.size() - 1).dtg;
	}

	public void onPause() {
		stopPlay();
	}
}
