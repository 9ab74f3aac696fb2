/*
 * Shows a Google map of warnings inside the fragment's own layout. It draws a WMTS tile overlay
 * over it, marks either one chosen location or every favorite, and, for premium users, turns a
 * long press into a marker for the most severe warning nearby, whose info window opens warning
 * details. The newInstance factories put the start coordinates, a favorite id and two flags into
 * the arguments, and onCreate reads them back together with the stored overlay preference. Every
 * onResume calls getMapAsync, whose callback clears the map and rebuilds the overlay, markers,
 * camera and listeners, while onPause saves the camera so the rebuild can restore it. The flag
 * mNextCameraChangeIsManual is shared by the camera listener and the animation callbacks so that
 * only user-driven zoom changes are pulled back for non-premium users.
 */
package de.evveza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.BuySubscriptionActivity;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.Warning;
import de.evveza.model.AlertsProAutoLocationProvider;
import de.evveza.model.AutoLocationProvider;
import de.evveza.model.WarningSet;
import de.evveza.parser.WarningsForArea;
import de.evveza.tools.StoreTools;
import de.evveza.ui.adapters.WarningsFragmentAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * This class presents a map and an overlay indicating all AlertsPro alerts.
 */
public class GoogleMapsFragment extends SupportMapFragment implements GoogleMap.OnMapLongClickListener {

    /**
     * Using this format String to format the URL for requesting WMTS tiles.
     */
    public static final String URL_FORMAT = AlertsProUrlBuilder.getAlertProMapServer() + "/map.fcgi/wmts/?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=warnings&STYLE=default&TILEMATRIXSET=gmaps&TILEMATRIX=%d&TILEROW=%d&TILECOL=%d&FORMAT=image/Fpng&width=256&height=256";

    /**
     * Origin of the tile grid.
     */
    public static final double[] TILE_ORIGIN = new double[]{-180, 180};
    /**
     * Tag used to identify logs of this class.
     */
    private static final String LOG_TAG = "GoogleMapsFragment";
    /**
     * Holds the google map object.
     */
    private GoogleMap mMap;
    /**
     * Holds a reference to the {@link TileOverlay} object.
     */
    public static TileOverlay alertOverlay = null;
    /**
     * Holds the position when starting up the activity.
     */
    private LatLng startPosition;
    /**
     * Holds the zoom when starting up the activity.
     */
    private float startZoom = 7;
    /**
     * Holds a reference to the aler maker.
     */
    private Marker marker;
    /**
     * Holds a listing of all warnings at the long-clicked position.
     */
    private WarningSet markerAlertList;
    /**
     * Key used in bundle to store touchable property.
     */
    private static final String BUNDLE_TOUCHABLE = "alertspro.googlemapsfragment.touchable";
    /**
     * Key used in bundle to store markSelectedLocation property.
     */
    private static final String BUNDLE_MARK_SELECTED_LOCATION = "alertspro.googlemapsfragment.markSelectedLocation";

    /**
     * Holds the currently selected location.
     */
    private Location location;

    /**
     * Boolean holding the current overlay state (background map and alert overlay set or only
     * background map).
     */
    private boolean overlayState = true;

    /**
     * A null-safe way to initiate a new instance of this class.
     */
    public static GoogleMapsFragment newInstance() {
        // The start point is taken from the first favorite only when it is an
        // AlertsProAutoLocationProvider with a geo position; in every other case it comes from the
        // second favorite, if there is one.
        GoogleMapsFragment r = new GoogleMapsFragment();
        Settings s = Settings.getInstance();
        if (s != null) {
            double lat = 0.0;
            double lon = 0.0;
            Favorites favs = s.getFavorites();
            if (favs != null && favs.size() > 0 && favs.get(0) instanceof AlertsProAutoLocationProvider) {
                AlertsProAutoLocationProvider l = (AlertsProAutoLocationProvider) favs.get(0);
                if (l.hasGeoPosition()) {
                    lat = favs.get(0).getLatitude();
                    lon = favs.get(0).getLongitude();
                }
            }
            // The fallback fires when either coordinate is exactly 0.0, so a first favorite at lat
            // 51.2, lon 0.0 is also replaced by favs.get(1).
            if (lat == 0.0 || lon == 0.0) {
                if (favs != null && favs.size() > 1) {
                    lat = favs.get(1).getLatitude();
                    lon = favs.get(1).getLongitude();
                }
            }
            // Arguments are attached only when Location.isGeocoordinates accepts the pair; without
            // them onCreate leaves startPosition null and onMapReady does not move the camera.
            if (Location.isGeocoordinates(lat, lon)) {
                Bundle bdl = new Bundle(2);
                bdl.putDouble("alertspro.googlemapsfragment.startlat", lat);
                bdl.putDouble("alertspro.googlemapsfragment.startlon", lon);
                r.setArguments(bdl);
            }
        }
        return r;
    }

    /**
     * A null-safe way to initiate a new instance of this class.
     */
    public static GoogleMapsFragment newInstance(Location l) {
        // Only the coordinates and the favorite id are stored, so touchable and
        // markSelectedLocation keep their field defaults of true and false. A null location yields
        // a fragment without arguments.
        GoogleMapsFragment r = new GoogleMapsFragment();
        if (l != null) {
            Bundle bdl = new Bundle(3);
            bdl.putDouble("alertspro.googlemapsfragment.startlat", l.getLatitude());
            bdl.putDouble("alertspro.googlemapsfragment.startlon", l.getLongitude());
            bdl.putInt("alertspro.googlemapsfragment.locationid", l.getId());
            r.setArguments(bdl);
        }
        return r;
    }

    /**
     * A null-safe way to initiate a new instance of this class.
     *
     * @param l                     Location to center the map to.
     * @param touchable             if false, the map is not draggable and zoom cannot be
     *                              changed.
     * @param markSelectedLocation  if true, the location l is marked in the map
     */
    public static GoogleMapsFragment newInstance(Location l, boolean touchable, boolean markSelectedLocation) {
        // The flags travel only inside the bundle built for a non-null location, so passing null
        // drops them and the defaults (touchable true, markSelectedLocation false) apply.
        GoogleMapsFragment r = new GoogleMapsFragment();
        if (l != null) {
            Bundle bdl = new Bundle(5);
            bdl.putDouble("alertspro.googlemapsfragment.startlat", l.getLatitude());
            bdl.putDouble("alertspro.googlemapsfragment.startlon", l.getLongitude());
            bdl.putInt("alertspro.googlemapsfragment.locationid", l.getId());
            bdl.putBoolean(BUNDLE_TOUCHABLE, touchable);
            bdl.putBoolean(BUNDLE_MARK_SELECTED_LOCATION, markSelectedLocation);
            r.setArguments(bdl);
        }
        return r;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start position is built only when both coordinate keys are present. The id is resolved
        // against the favorites as they are now, and location keeps whatever find returns; it
        // stays null when Settings or the favorites are missing. onMapReady marks the selected
        // location only when location is non-null.
        Bundle bdl = getArguments();
        if (bdl != null) {
            if (bdl.containsKey("alertspro.googlemapsfragment.startlon") && bdl.containsKey("alertspro.googlemapsfragment.startlat")) {
                startPosition = new LatLng(bdl.getDouble("alertspro.googlemapsfragment.startlat"), bdl.getDouble("alertspro.googlemapsfragment.startlon"));
            }
            if (bdl.containsKey("alertspro.googlemapsfragment.locationid")) {
                Settings s = Settings.getInstance();
                if (s != null) {
                    Favorites favs = s.getFavorites();
                    if (favs != null) {
                        location = favs.find(bdl.getInt("alertspro.googlemapsfragment.locationid"));
                    }
                }
            }
            if (bdl.containsKey(BUNDLE_MARK_SELECTED_LOCATION)) {
                markSelectedLocation = bdl.getBoolean(BUNDLE_MARK_SELECTED_LOCATION);
            }
            if (bdl.containsKey(BUNDLE_TOUCHABLE)) {
                touchable = bdl.getBoolean(BUNDLE_TOUCHABLE);
            }
        }

        // The overlay preference defaults to true. The same key is read again in onCreateView and
        // onResume and is written by the overlay menu item.
        if (getActivity() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (preferences != null) {
                overlayState = preferences.getBoolean("com.mg.alerstpro.warnmap.overlaystate", true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Log.v(LOG_TAG, "onCreateView");
        // The fragment inflates its own layout and puts the view built by SupportMapFragment at
        // index 0 of the content frame, so the map sits beneath the frame's other children. If a
        // NullPointerException occurs, it is logged and the layout is returned, possibly without
        // the map.
        View ret = inflater.inflate(R.layout.fragment_warning_map, container, false);

        try {
            View map = super.onCreateView(inflater, container, savedInstanceState);
            if (ret != null && map != null) {
                ViewGroup p = (ViewGroup) ret.findViewById(R.id.WarningMapFragment_contentFrameLayout);
                if (p != null) {
                    p.addView(map, 0);
                }
            }
            if (getActivity() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (preferences != null) {
                    overlayState = preferences.getBoolean("com.mg.alerstpro.warnmap.overlaystate", true);
                }
            }
        } catch (NullPointerException e) {
            Log.e("GoogleMapsFragment", e + " in onCreateView(LayoutInflater, ViewGroup, Bundle)");
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, onMapReady rebuilds the map each time. It uses
        // startPosition and startZoom, which onPause saved, to put the camera back.
        setUpMapIfNeeded();

        setHasOptionsMenu(true);
        // The action bar is set up only for touchable maps, which are the ones shown as a screen
        // of their own rather than embedded.
        if (getActivity() instanceof AppCompatActivity
                && touchable) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.warnings_map_short_description);
            actionBar.setSubtitle(null);
        }

        // On large displays, a touchable map asks MainActivity to hide its secondary fragment.
        if (MainActivity.isLargeDisplay && touchable && getActivity() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getActivity();
            ma.forceHideSecondaryFragmentOnLargeDisplay();
        }
        // On the first resume mMap may still be null, and setOverlay then does nothing; onMapReady
        // applies overlayState once the map exists.
        setOverlay(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("com.mg.alerstpro.warnmap.overlaystate", true));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The overlay item's checked state mirrors overlayState, and its icon is chosen from that
        // state. The favorites item is hidden when the map is not touchable.
        inflater.inflate(R.menu.menu_warnings_map_fragment, menu);
        MenuItem item = menu.findItem(R.id.menuitem_warningsfragment_overlay);
        if (item != null) {
            item.setChecked(overlayState);
            setOverlayMenuIcon(item);
        }
        if (!touchable) {
            item = menu.findItem(R.id.menuitem_warningsfragment_favorites);
            if (item != null) {
                item.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Unknown items are passed to the superclass and its result is
        // returned.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menuitem_warningsfragment_favorites:
                if (getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Open favourite list");
                }
                selectFavorite();
                break;
            case R.id.menuitem_warningsfragment_overlay:
                // The checked state is flipped before it is read, so every later line sees the new
                // value. For example, an item that was checked turns unchecked, setOverlay(false)
                // switches to the hybrid map, and false is stored.
                item.setChecked(!item.isChecked());
                setOverlay(item.isChecked());

                setOverlayMenuIcon(item);
                // The choice is saved with apply(), which writes in the background, so later
                // onCreate and onResume calls read the new state.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (preferences != null) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("com.mg.alerstpro.warnmap.overlaystate", item.isChecked());
                    edit.apply();
                }
                 if (getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Switch background (overlay on/ off)", item.isChecked() ? "on" : "off");
                }
                break;
            case android.R.id.home:
                if (getActivity() != null) {
                    // The home button leaves the map by popping the fragment back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * The icon is picked from the checked state and then tinted with SRC_ATOP. API levels up to
     * KITKAT_WATCH (20) use their own tint color resource.
     */
    private void setOverlayMenuIcon(MenuItem item) {
        if (item != null) {
            Drawable d;
            if (item.isChecked()) {
                d = ContextCompat.getDrawable(getContext(), R.drawable.actionbar_icon_overlay_on);
            } else {
                d = ContextCompat.getDrawable(getContext(), R.drawable.actionbar_icon_overlay_off);
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.toolbarIconColor_apiLess21Greater16), PorterDuff.Mode.SRC_ATOP);
            } else {
                d.setColorFilter(ContextCompat.getColor(getContext(), R.color.toolbarIconColor), PorterDuff.Mode.SRC_ATOP);
            }
            item.setIcon(d);
        }
    }

    /**
     * The names array is built in the same order as the favorites, so the index the dialog reports
     * maps straight to favs.get(index). Entries that are AutoLocationProvider get the
     * current-location label as a prefix.
     */
    private void selectFavorite() {
        Settings s = Settings.getInstance();
        if (s != null) {
            final Favorites favs = s.getFavorites();
            if (favs != null) {
                String[] names = new String[favs.size()];
                for (int i = 0; i < favs.size(); i++) {
                    names[i] = "";
                    if (favs.get(i) instanceof AutoLocationProvider) {
                        names[i] = getResources().getString(R.string.general_current_location) + ": ";
                    }
                    names[i] += favs.get(i).getName();
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                if (alertDialog != null) {
                    alertDialog.setTitle(getResources().getString(R.string.general_choose_favorite));
                    alertDialog.setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            if (getActivity() != null) {
                                AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Choose favourite");
                            }
                            // Jumping to a favorite runs through gotoLocation, so the zoom is
                            // reset to 7 and the animation reports to mCancelableCallback.
                            gotoLocation(favs.get(index));
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            // The camera target and zoom are saved here so that onMapReady, which runs again after
            // the next resume, can return to them.
            startPosition = mMap.getCameraPosition().target;
            startZoom = mMap.getCameraPosition().zoom;
        }
        super.onPause();
    }

    /**
     * The zoom is fixed at 7, the level that non-premium users are kept at. Since the animation
     * reports to mCancelableCallback, the camera change it causes is not treated as user input.
     */
    private void gotoLocation(Location location) {
        if (location != null && mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 7);
            mMap.animateCamera(cu, mCancelableCallback);
        }
    }

    /**
     * This indicates if the next camera position change is performed by the map itself or user
     * interaction. In case no user interaction has been performed and the only allowed zoom
     * level is exceeded, zoom is performed automatically.
     * <p/>
     * In case of user interaction (e.g. zoom or withdraw/ scroll), the max szoom level enables
     * possibility for premium popup
     */
    private boolean mNextCameraChangeIsManual = false;
    /**
     * When an animation finishes, the next camera change is marked as not manual, so the listener
     * absorbs it without correcting the zoom. When an animation is cancelled, for example by a
     * gesture, later changes count as manual.
     */
    private GoogleMap.CancelableCallback mCancelableCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            mNextCameraChangeIsManual = false;
        }

        @Override
        public void onCancel() {
            mNextCameraChangeIsManual = true;
        }
    };

    /**
     * true selects the normal map type and false the hybrid type. The tile overlay stays in both
     * cases, and nothing happens while mMap is null.
     */
    private void setOverlay(boolean value) {
        if (value) {
            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Initializes the map if necessary.
     */
    private void setUpMapIfNeeded() {
        // This is called from every onResume, so onMapReady runs again on each resume; it starts
        // from an empty map and repeats its setup: tile overlay, markers and listeners.
        getMapAsync(mapReadyCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.sendAnalyticEvent("visited_alert_map", null);
    }

    /**
     * Initializes the map specifying the tilesource etc.
     */
    private void setUpMap() {
        // getTileUrl places z in TILEMATRIX, y in TILEROW and x in TILECOL. For example, x=3, y=5,
        // z=4 gives TILEMATRIX=4&TILEROW=5&TILECOL=3. Locale.US keeps the digits in ASCII, and a
        // URL that cannot be parsed ends in an AssertionError instead of a null tile.
        Log.v(LOG_TAG, "setUpMap");
        TileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int z) {

                String url = String.format(Locale.US, URL_FORMAT, z, y, x);


                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };
        if (mMap != null) {
            // The static alertOverlay is replaced on every rebuild. The mMap.clear() in
            // onMapReady, which runs before this, has already removed the previous overlay from
            // the map.
            alertOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

            // All gestures and the my-location button are enabled here. For non-touchable maps,
            // onMapReady turns gestures and zoom controls off afterwards, inside its startPosition
            // branch.
            UiSettings g = mMap.getUiSettings();
            g.setAllGesturesEnabled(true);
            g.setMyLocationButtonEnabled(true);
        }
    }

    /**
     * firstStart makes the very first camera placement an instant move; later rebuilds animate
     * back to the position saved in onPause.
     */
    private boolean firstStart = true;
    private OnMapReadyCallback mapReadyCallback  = new OnMapReadyCallback() {

        /**
         * Does basic map init: markers, camera position and listeners.
         * @param googleMap the map that is ready
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // The map is cleared first so that markers, the overlay and the long-press marker from
            // the previous resume do not pile up.
            mMap = googleMap;
            mMap.clear();
            setUpMap();

            if (mMap != null) {
                Log.v(LOG_TAG, "setUpMapIfNeeded " + String.valueOf(mMap));

                Settings s = Settings.getInstance();
                if (s != null) {
                    Favorites favs = s.getFavorites();
                    try {
                        // There is either a single marker for the selected location with its info
                        // window opened, or one marker per favorite. If an OutOfMemoryError
                        // occurs, the markers added so far stay and the rest are skipped.
                        if (markSelectedLocation && location != null) {
                            Marker m = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .title(location.getName())
                                    .alpha(0.8f));
                            m.showInfoWindow();
                        } else if (favs != null) {
                            for (int i = 0; i < favs.size(); i++) {
                                mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(favs.get(i).getLatitude(), favs.get(i).getLongitude()))
                                        .title(favs.get(i).getName())
                                        .alpha(0.8f));
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e(LOG_TAG, e + " in setUpMapIfNeeded(): can not add marker to map");
                    }

                    // The camera is placed only when a start position is known. Non-touchable maps
                    // always jump to it and are then locked, with zoom controls and gestures off.
                    if (startPosition != null) {
                        if (touchable) {
                            if (firstStart) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, startZoom));
                                firstStart = false;
                            } else {
                                // This animation reports to mCancelableCallback, so the camera
                                // change it causes is absorbed and not taken as a manual zoom.
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPosition, startZoom), mCancelableCallback);
                            }
                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, startZoom));
                            mMap.getUiSettings().setZoomControlsEnabled(false);
                            mMap.getUiSettings().setAllGesturesEnabled(false);
                        }
                    }
                }

                // Every camera change is checked against two limits. Zoom above 12 is animated
                // back to 12; for example, a pinch to 14.5 returns to 12. A manual change by a
                // non-premium user to any zoom other than 7 is animated back to 7.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (cameraPosition.zoom > 12.0f) {
                            Log.v(LOG_TAG, "MaxZoomLevel is exceeded -> zoom out");
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(12.0f), mCancelableCallback);
                        }

                        //in case that position is user input and not premium, zoom back to standard zoom level
                        if (mNextCameraChangeIsManual) {
                            // Premium users skip the reset, so they may zoom freely, up to the cap
                            // of 12.
                            if (!Settings.getInstance().isPremium()) {
                                if (cameraPosition.zoom != 7.0f) {
                                    // The reset uses its own callback instead of
                                    // mCancelableCallback because finishing this animation must
                                    // also open the purchase screen.
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(7.0f), new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            // setting variable back to false is needed as "setOnCameraChangeListener" is called afterwards which otherwise also would set again the premium hint
                                            mNextCameraChangeIsManual = false;

                                            if (getActivity() != null) {
                                                AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Open Buy premium", BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(BuySubscriptionActivity.PremiumFeatures.MapZooming));
                                            }

                                            // The purchase screen opens only after the zoom-back
                                            // finishes, and it is tagged with the MapZooming
                                            // feature.
                                            StoreTools.startBuyingActivity(getActivity(), BuySubscriptionActivity.PremiumFeatures.MapZooming, GoogleMapsFragment.this);
                                        }

                                        @Override
                                        public void onCancel() {
                                            // If the reset is interrupted, changes keep counting
                                            // as manual, so the next camera change tries the reset
                                            // again.
                                            mNextCameraChangeIsManual = true;
                                        }
                                    });
                                }
                            }
                        }
                        //in case it was not user input, return to standard state
                        else {
                            // A change caused by a finished animation is absorbed here, and the
                            // flag is set back so that the following change is judged as user
                            // input.
                            mNextCameraChangeIsManual = true;
                        }
                    }
                });

                // Long presses go to this fragment's onMapLongClick.
                mMap.setOnMapLongClickListener(GoogleMapsFragment.this);


                // Returning null from both methods keeps Google's default info window.
                // getInfoContents is used only to install the click listener.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker args) {
                        //expected to return null in order to use default info window frame provided by google
                        return null;
                    }

                    @Override
                    public View getInfoContents(final Marker args) {
                        // The listener is installed again each time an info window is drawn and
                        // captures args, the marker being drawn. The lookup task further down uses
                        // that marker's position, while the favorites search uses the clicked
                        // marker.
                        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // Non-premium users are sent to the purchase screen for
                                // ShowDetailsOnMap instead of getting details.
                                if (!Settings.getInstance().isPremium()) {
                                    if (getActivity() != null) {
                                        AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Open Buy premium", BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap));
                                    }
                                    StoreTools.startBuyingActivity(getActivity(), BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap, GoogleMapsFragment.this);
                                } else if (onMapClickListener != null) {
                                    // a custom listener takes over, no details fragment is opened
                                    onMapClickListener.onMapClick(new LatLng(0.0, 0.0));
                                } else {
                                    // The favorites search picks the first favorite that is not an
                                    // AutoLocation and lies within 5 * 1000 of the marker, in the
                                    // units computeDistanceAndBearing writes into
                                    // currentDistance[0].
                                    LatLng pos = marker.getPosition();
                                    float currentDistance[] = new float[2];

                                    Settings s = Settings.getInstance();
                                    Favorites favs = s.getFavorites();
                                    Log.v(LOG_TAG, "selected " + marker);
                                    if (favs != null) {
                                        for (int i = 0; i < favs.size(); i++) {
                                            SearchFeed.computeDistanceAndBearing(pos.latitude, pos.longitude, favs.get(i).getLatitude(), favs.get(i).getLongitude(), currentDistance);
                                            if (!(favs.get(i) instanceof AutoLocation) && currentDistance[0] < 5 * 1000) {
                                                // Only a favorite that has a cached entry is used.
                                                // The entry is cast to WarningFragmentEntry and
                                                // opened as details, and the return ends the search
                                                // at the first match.
                                                Object o = AlertsProApplication.cacheGet(favs.get(i));
                                                if (o != null) {
                                                    Log.v(LOG_TAG, "Using marker from favorite " + favs.get(i).getName());
                                                    if (getActivity() != null) {
                                                        AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Details of warning");
                                                    }
                                                    Fragment f = WarningDetailsFragment.newInstance((WarningsFragment.WarningFragmentEntry) o, true);
                                                    MainActivity main = ((MainActivity) getActivity());
                                                    // Small displays open the details as a normal
                                                    // fragment. Large displays pass them together with
                                                    // the empty fragment to the four-argument
                                                    // openFragment.
                                                    if (!MainActivity.isLargeDisplay) {
                                                        main.openFragment(f);
                                                    } else {
                                                        main.openFragment(f, main.getTheEmptyFragment(), true, true);
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // With no usable favorite, the location is looked up in the
                                    // background at the drawn marker's position. markerAlertList
                                    // from the latest long press is handed to the task.
                                    LocationLookupTask task = new LocationLookupTask((MainActivity) getActivity(), (float) args.getPosition().latitude, (float) args.getPosition().longitude);
                                    task.execute(markerAlertList);
                                }
                            }
                        });
                        //By returning null, we use google default
                        return null;
                    }

                });
                // Applies the map type from overlayState, the value read in onCreate and
                // onCreateView.
                setOverlay(overlayState);

                // The map click listener is installed only if it was set before the map became
                // ready. A listener set later takes effect at the next rebuild.
                if (onMapClickListener != null) {
                    mMap.setOnMapClickListener(onMapClickListener);
                }
            }
        }
    };

    /**
     * Called when the user presents a long click onto the map. For premium users the warnings
     * at the clicked coordinates are fetched and the most severe one is shown as a marker with
     * its type as title and its level and period as snippet.
     */
    @Override
    public void onMapLongClick(final LatLng pos) {
        // The activity is captured before the thread starts, so the background work and the UI
        // callback use the same activity object.
        final Activity activity = getActivity();
        if (activity != null) {
            // Non-premium users are sent to the purchase screen, and nothing is fetched.
            if (!Settings.getInstance().isPremium()) {
                AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Open Buy premium", BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap));
                StoreTools.startBuyingActivity(getActivity(), BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap, GoogleMapsFragment.this);
            } else {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        AlertsProUrlBuilder urlBuilder = new AlertsProUrlBuilder(activity);

                        // The fetch runs on a separate thread. The result is stored in the field,
                        // where a later info window click also reads it; the marker below keeps to
                        // this press's own result.
                        final WarningSet found = WarningsForArea.getWarningsFromUrl(urlBuilder.nearestAlert((float) pos.latitude, (float) pos.longitude));
                        markerAlertList = found;
                        // A marker is added only when the fetch returned a set with at least one
                        // warning.
                        if (found != null && found.getWarnings().size() > 0) {
                            AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Longpress on map with warning");
                            Log.v(LOG_TAG, "Showing alerts");
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    WarningsForArea.AreaWarningSet warn = null;
                                    String title;
                                    String info;

                                    //go through the list of the warnings for the given location and choose with the most severe warnLevel
                                    for (int i = 0; i < found.getWarnings().size(); i++) {
                                        // This keeps the warning with the highest integer level,
                                        // and a tie keeps the earlier one. For example, levels 2,
                                        // 3, 3 select the warning at index 1.
                                        if (warn == null || (Warning.getWarnLevelAsInteger(warn.getWarnLevel()) < Warning.getWarnLevelAsInteger(found.getWarnings().get(i).getWarnLevel()))) {
                                            warn = found.getWarnings().get(i);
                                        }
                                    }
                                    if (warn != null) {
                                        // The title is the name of the warning type. The snippet
                                        // is the level name, then " - ", then the period text from
                                        // WarningsFragmentAdapter.
                                        title = activity.getString(Warning.getNameIdForWarnType(warn.getType()));
                                        info = activity.getString(Warning.getNameIdForWarnLevel(warn.getWarnLevel()));
                                        info += " - ";

                                        info += WarningsFragmentAdapter.getTimeString(warn.getDtgStart(), warn.getDtgEnd(), true, activity);
                                        if (title == null || title.length() == 0) {
                                            int rid = Warning.getNameIdForWarnType(warn.getType());
                                            if (rid != -1) {
                                                title = activity.getString(rid);
                                            }
                                        }
                                        if (title != null && title.length() > 0) {
                                            // The previous long-press marker is removed, so at
                                            // most one such marker is shown; the favorite markers
                                            // stay.
                                            if (marker != null) {
                                                marker.remove();
                                            }

                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos)
                                                    .title(title)
                                                    .snippet(info));
                                            // The info window is opened at once, which also runs
                                            // getInfoContents and so installs the click listener
                                            // for this marker.
                                            marker.showInfoWindow();

                                            Log.v(LOG_TAG, "new marker " + String.valueOf(marker));
                                        }
                                    }
                                }
                            });
                        } else {
                            // Without warnings, only an analytics event and a log line are
                            // produced. markerAlertList still holds the result, which may be null
                            // or empty.
                            AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Longpress on map without warning");
                            Log.v(LOG_TAG, "No alerts...");
                        }
                    }
                };
                // Each long press starts its own thread. When presses overlap, whichever fetch
                // finishes last sets markerAlertList.
                Thread thread = new Thread(r);
                thread.start();
            }
        }
    }

    /**
     * If set, it receives map clicks and info window clicks of premium users instead of the
     * warning details being opened.
     */
    private GoogleMap.OnMapClickListener onMapClickListener;

    /**
     * The listener is installed on the map only in onMapReady, so it must be set before the map is
     * ready or before the next resume.
     */
    public void setOnMapClickListener(GoogleMap.OnMapClickListener l) {
        onMapClickListener = l;
    }

    /**
     * Performs a lookup task to receive a location based on the given latitude/ longitute
     * coordinates. If a result can be found, a new instance of {@link WarningDetailsFragment} will
     * be used to display the information.
     */
    static class LocationLookupTask extends AsyncTask<WarningSet, Void, Location> {
        /**
         * The lookup task holds the MainActivity and the coordinates passed to it, and it keeps
         * the warning set it received so that onPostExecute can attach it to the details entry.
         */
        private float latitude;
        private float longitude;
        private WarningSet markerAlertList;
        private MainActivity activity;

        public LocationLookupTask(MainActivity a, float lat, float lon) {
            activity = a;
            latitude = lat;
            longitude = lon;
            Log.v(LOG_TAG, "LocationLookupTask()");
        }

        protected Location doInBackground(WarningSet... params) {
            // The location is fetched synchronously on the worker thread. A Location result is
            // used as it is, a SearchFeed gives its entry at getAt(0, 0), and anything else
            // becomes null, in which case no details are shown.
            Object res = FeedProxy.getInstance(new AlertsProUrlBuilder(activity)).fetchLocationSynchronized(latitude, longitude, null);
            // Only the first vararg is read. execute(markerAlertList) passes exactly one value,
            // which may be null.
            markerAlertList = params[0];
            if (res instanceof Location) {
                res = (Location) res;
            } else if (res instanceof SearchFeed) {
                SearchFeed sf = (SearchFeed) res;
                res = sf.getAt(0, 0);
            } else {
                res = null;
            }
            return (Location) res;
        }

        protected void onPostExecute(final Location result) {
            if (result != null) {
                // onPostExecute already runs on the main thread, so runOnUiThread runs the block
                // at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The details entry gets the looked-up location and the whole warning set.
                        // Its level and type are then set to the most severe warning.
                        WarningsFragment.WarningFragmentEntry entry = new WarningsFragment.WarningFragmentEntry(result, activity);
                        entry.setWarningSet(markerAlertList);
                        if (markerAlertList != null && markerAlertList.getWarnings().size() > 0) {
                            entry.setWarnLevel(markerAlertList.getWarnings().get(0).getWarnLevel());
                            entry.setWarnType(markerAlertList.getWarnings().get(0).getType());
                            // The loop starts from index 0 and replaces it only when a later
                            // warning is strictly higher. For example, levels 1, 4, 2 give the
                            // type of the warning at index 1.
                            for (int i = 1; i < markerAlertList.getWarnings().size(); i++) {
                                if (Warning.getWarnLevelAsInteger(entry.getWarnLevel()) < Warning.getWarnLevelAsInteger(markerAlertList.getWarnings().get(i).getWarnLevel())) {
                                    entry.setWarnLevel(markerAlertList.getWarnings().get(i).getWarnLevel());
                                    entry.setWarnType(markerAlertList.getWarnings().get(i).getType());
                                }
                            }
                        }
                        if (activity != null) {
                            AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Details of warning");
                        }
                        Fragment f = WarningDetailsFragment.newInstance(entry, true);
                        // As with the favorites path, small displays open the details directly and
                        // large displays pass them together with the empty fragment.
                        if (!MainActivity.isLargeDisplay) {
                            activity.openFragment(f);
                        } else {
                            activity.openFragment(f, activity.getTheEmptyFragment(), true, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * if false, the map is not draggable and zoom cannot be changed.
     */
    private boolean touchable = true;

    /**
     * if true, the location l is marked in the map
     */
    private boolean markSelectedLocation = false;

}
