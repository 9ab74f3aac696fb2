/*
 * Builds the weather map screen in two phases. A constructor or setActivity starts a background
 * task that loads the map engine configuration into the activity's cache directory. Back on the
 * main thread, createViews uses that configuration to build the map view with its tile source, an
 * optional cities overlay, a legend, a play control and a side menu, and then calls the observer's
 * initReady. Until then every getter returns null. The big-tile and free-version flags are static,
 * so they are shared by all instances and must be set before the configuration arrives.
 */
package org.osmdroid.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveza.mapengine.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource512;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.views.overlay.CitiesOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapLayout extends RelativeLayout {
    private MapLegend info;
    private MapPlayControl playControl;
    protected MapView mOsmv;
    protected IMapLayoutObserver observer;
    private MapMenu mMenu;
    protected Activity activity;
    /**
     * Read only in createViews, so calling enableBigTiles after the views exist does not change a
     * map that is already built.
     */
    private static boolean USE_512_TILES = false;
    private TextView debug;
    private CitiesOverlay mCityOverlay;

    /**
     * Delay before the play control and menu are added; 0 posts them to the next pass of the
     * message queue rather than adding them at once.
     */
    private int layoutDelayInMs = 0;
    /**
     * Static, and read only inside the delayed runnable in createViews, so assigning it after the
     * task starts still takes effect for that layout.
     */
    private static boolean mIsFreeVersion = false;

    public static void enableBigTiles(boolean value) {
        USE_512_TILES = value;
    }

    public void setLayoutDelay(int timeInMs) {
        this.layoutDelayInMs = timeInMs;
    }

    private boolean useCityLayer = true;

    private static final Logger logger = LoggerFactory.getLogger(MapLayout.class);
    protected DefaultResourceProxyImpl mResourceProxy;

    /**
     * Notified once the map configuration has been loaded and the views were set up.
     */
    public interface IMapLayoutObserver {
        void initReady();
    }

    public MapPlayControl getPlayControl() {
        return playControl;
    }

    /**
     * Layouts inflated from XML start with a null activity, so their first load yields no
     * configuration; calling this afterwards supplies the activity and loads again.
     */
    public void setActivity(Activity a) {
        activity = a;
        start();
    }

    public MapLegend getLegend() {
        return info;
    }

    public MapMenu getMenu() {
        return mMenu;
    }


    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing null means the background load only logs an error and returns null, so nothing
        // is built until setActivity is called.
        if (!isInEditMode()) initView(null);
    }

    public MapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) initView(null);
    }

    public MapLayout(Activity context, DefaultResourceProxyImpl proxy, IMapLayoutObserver obs) {
        super(context);
        observer = obs;
        mResourceProxy = proxy;
        initView(context);

    }

    public MapLayout(Activity context, DefaultResourceProxyImpl proxy, IMapLayoutObserver obs, boolean isFreeVersion) {
        // The chained constructor has already started loading, so the free-version flag is
        // assigned while that load is under way.
        this(context, proxy, obs);
        mIsFreeVersion = isFreeVersion;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets this
        // load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new RefreshTask().execute();
    }

    private void initView(Activity context) {
        activity = context;
        start();
    }

    private class RefreshTask extends AsyncTask<Void, Void, MapEngineConfig> {
        @Override
        protected MapEngineConfig doInBackground(Void... params) {
            MapEngineConfig config = null;
            // Network and disk work stays on this background thread, and the result is handed to
            // onPostExecute on the main thread.
            if (activity != null)
                config = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), activity.getCacheDir().getAbsolutePath(), null);
            else logger.error("Missing activity!");
            return config;
        }

        @Override
        protected void onPostExecute(MapEngineConfig result) {
            createViews(result, mResourceProxy);
            // Called even when the configuration is null and no views were built, so observers
            // should check getMapView for null.
            if (observer != null) observer.initReady();

        }
    }

    protected void createViews(MapEngineConfig config, DefaultResourceProxyImpl mResourceProxy) {
        // With no configuration nothing is created or added, and the layout stays empty.
        if (config != null) {
            if (activity != null) {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            this.mResourceProxy = mResourceProxy;

            int tileSize;
            ITileSource tileSource;
            // Both branches take the minimum and maximum zoom levels and the base URL from the
            // base configuration and use JPEG tiles; only the pixel size and the tile source class
            // differ.
            if (USE_512_TILES) {
                tileSize = 512;
                String baseUrl = config.getBaseConfiguration().getBaseUrl();
                int maxLevel = config.getBaseConfiguration().maxLevel;
                tileSource = new TalneLioTileSource512("WeatherPro512", ResourceProxy.string.base, config.getBaseConfiguration().minLevel, maxLevel, tileSize, ".jpg", baseUrl);
            } else {
                tileSize = 256;
                tileSource = new TalneLioTileSource("TalneLio", ResourceProxy.string.talnelio, config.getBaseConfiguration().minLevel, config.getBaseConfiguration().maxLevel, tileSize, ".jpg", config.getBaseConfiguration().getBaseUrl());
            }

            // The map view gets the same tile size as its source, so tiles are laid out at that
            // pixel size.
            mOsmv = new MapView(activity, tileSize, mResourceProxy, new MapTileProviderIndexed(activity, tileSource));
            if (useCityLayer) mCityOverlay = new CitiesOverlay(activity, mOsmv, mResourceProxy, R.raw.cities);
            // The id is checked against this layout's existing descendants so that it is unique
            // within the layout.
            mOsmv.setId(getGeneratedViewId());
            mOsmv.setMultiTouchControls(true);
            if (mCityOverlay != null) mOsmv.getOverlays().add(mCityOverlay);

            info = new MapLegend(activity, mOsmv, R.layout.menu_legend);
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // As an observer of the map view, the legend's update receives the parameter
            // descriptors the map view publishes.
            mOsmv.addObserver(info);
            final RelativeLayout.LayoutParams textParams = null;
            playControl = new MapPlayControl(activity, mOsmv);
            playControl.setId(27);
            final RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playControl.setVisibility(GONE);

            final RelativeLayout.LayoutParams mOsmvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // RelativeLayout draws children in the order they were added, so adding the map first
            // keeps it beneath the legend and controls.
            this.addView(mOsmv, mOsmvParam);
            if (debug != null) this.addView(debug, textParams);

            this.addView(info, infoParams);

            mMenu = new MapMenu(activity, mOsmv);
            // addView throws IllegalStateException when the child already has a parent; only the
            // exception class name is logged. Outside the free version, the menu is sized to the
            // mapmenu_minwidth dimension and brought to the front. The play control is padded on
            // the left by that same width so its content does not sit under the menu.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MapLayout.this.addView(playControl, playParams);
                        if (!mIsFreeVersion) {
                            MapLayout.this.addView(mMenu, new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.mapmenu_minwidth), RelativeLayout.LayoutParams.MATCH_PARENT));
                            mMenu.setText(false);
                            MapLayout.this.bringChildToFront(mMenu);
                            int paddingPx = getResources().getDimensionPixelOffset(R.dimen.mapmenu_minwidth);
                            playControl.setPadding(paddingPx, 0, 0, 0);
                        }
                    } catch (IllegalStateException ex) {
                        logger.error(ex.getClass().getSimpleName());
                    }
                }
            }, this.layoutDelayInMs);
            bringChildToFront(playControl);
            // The configuration is stored first, and then pushed through the observer update path
            // as if an observable had sent it.
            mOsmv.updateConfiguration(config);
            mOsmv.update(null, config);
        }

    }

    /**
     * Keeps drawing ids until findViewById finds no view with that id in this layout.
     */
    private int getGeneratedViewId() {
        int id;
        do {
            id = supportGenerateViewId();
        } while (this.findViewById(id) != null);
        return id;
    }

    /**
     * Getter for the created mapview
     *
     * @return the map view, or null before the configuration was loaded
     */
    public MapView getMapView() {
        return mOsmv;
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int supportGenerateViewId() {
        // Before API 17, a compare-and-set loop on a shared counter hands out ids without locks.
        // If another thread changes the counter between get and compareAndSet, the loop retries
        // with the new value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                int newValue = result + 1;
                // Ids stay below 0x01000000, the range used by generated resource ids. For
                // example, a counter at 0x00FFFFFF returns that value and resets to 1.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) { return result; }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { return View.generateViewId(); } else {
            return 0;
        }
    }

    /**
     * Getter for the created cities overlay
     *
     * @return the cities overlay, or null if none was created
     */
    public CitiesOverlay getCityOverlay() {
        return mCityOverlay;
    }
}
