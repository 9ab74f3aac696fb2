/*
 * Hosts a weather map screen built on an osmdroid-based map layout, switching its overlay between
 * radar, satellite and lightning map groups found by id prefix in the map engine's configuration.
 * onCreateView builds the layout. The library then calls initReady, which registers this fragment
 * as map observer, centres on the saved location and, on first open, posts a radar selection.
 * Options menu items drive onRadar, onSat and onLight, which gate zoom depth, lightning and
 * timeline playback on the premium setting and send other users to a purchase screen. Legend and
 * play-control clicks reach update and become analytics events, and onPause pauses the map and
 * releases cached bitmaps.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AnalyticsHelper;
import de.evveza.BuySubscriptionActivity;
import de.evveza.Log;
import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.StoreTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.AllocatedBitmapProvider;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.CleanUpMap;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.IMapViewObserver;
import org.osmdroid.views.MapLayout;
import org.osmdroid.views.MapLegend;
import org.osmdroid.views.MapPlayControl;

/**
 * Observes three sources: java.util.Observable events from the legend and play control through
 * update, map view events such as newOverlay, newFrame and initReady, and layout events. The first
 * two registrations happen in initReady and are undone in onDestroy.
 */
public class MapsFragment extends AlertsProPermissionFragment implements Observer, IMapViewObserver, MapLayout.IMapLayoutObserver {

    /**
     * Created in onCreateView and null before that; most methods check it because they can be
     * called when no view exists.
     */
    private MapLayout mapLayout;
    /**
     * Defaults to true, so an instance made without arguments also opens on radar; onCreate
     * overrides it from the arguments and initReady clears it after its first use.
     */
    private boolean gotoRadar = true;
    /**
     * Static, so it is shared by all instances and holds the most recently inflated menu;
     * onOptionsItemSelected walks it to reset the layer icons.
     */
    private static Menu mOptionsMenu;
    /**
     * Read again from the map view at the start of onSat, onRadar and onLight, so each call works
     * with the view's current configuration.
     */
    private MapEngineConfig mapEngineConfig;

    /**
     * The single storage permission set that onResume asks the activity for, under request code
     * 56.
     */
    private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_STORAGE =
            new ArrayList<>(Collections.singletonList(
                    new PermissionRequestHelper.PermissionSet(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_description_storage) ));

    /**
     * Stores the radar flag in the arguments bundle, which the framework restores when it
     * re-creates the fragment, so the flag survives re-creation.
     */
    public static MapsFragment getInstance(boolean showRadar) {
        MapsFragment ret = new MapsFragment ();
        Bundle  bdl = new Bundle();
        bdl.putBoolean("de.evveza.com.mapfragment.gotoradar",showRadar);
        ret.setArguments(bdl);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bdl = getArguments();
        // The key check keeps the field's default of true when the arguments lack the flag.
        if (bdl != null && bdl.containsKey("de.evveza.com.mapfragment.gotoradar")) {
            gotoRadar = bdl.getBoolean("de.evveza.com.mapfragment.gotoradar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("MapsFragment","onCreateView");
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Only an AppCompatActivity offers the support action bar, so other hosts skip the
        // up-arrow and subtitle setup.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }

        // The icon is written into the app cache directory only when the file is absent, so later
        // views reuse the earlier file. Both write failures are swallowed, and the screen still
        // opens without the cached file.
        File iconFile = new File(getActivity().getApplicationContext().getCacheDir().getAbsolutePath(),"ic-alerts@2x.png");
        if (!iconFile.exists()) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.tabbar_icon_warnkarten);
            String saveName = getActivity().getApplicationContext().getCacheDir().getAbsolutePath()+File.separatorChar+"ic-alerts@2x.png";
            try {
                FileOutputStream out = new FileOutputStream(saveName);
                // PNG is lossless, so the quality value of 100 does not change the output.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch(FileNotFoundException e){
            }catch(IOException e){}
        }

        // These global map settings are applied before the MapLayout is constructed, so they are
        // already in place when the layout and its map view are built.
        MapEngineConfig.overrideUrl("http://mapservice.example/");
        MapLayout.enableBigTiles(true);
        // Passes this fragment as the layout observer, and the custom ResourceProxyImpl lets the
        // app's own drawables replace the library's bitmaps.
        mapLayout = new MapLayout(getActivity(), new ResourceProxyImpl(getActivity().getApplicationContext()),this,true);
        return mapLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and up arrow are set again each time the fragment
        // returns to the foreground.
        updateTitle(getString(R.string.title_maps), null);

        // The request is routed through the activity with this fragment as callback; request code
        // 56 identifies it in the permission callbacks further down.
        if (getActivity() instanceof AlertsProActivity) {
            ((AlertsProActivity) getActivity()).permissionRequest(NEEDED_PERMISSIONS_STORAGE, 56,String.format(Locale.getDefault(), getString(R.string.permission_more_msg_storage), getString(R.string.app_name)), this);
        }

    }

    /**
     * Posting to the layout's message queue defers the radar switch until the current initReady
     * call has returned, instead of changing overlays during initialization.
     */
    private void selectRadar() {
        Log.v("MapsFragment","selectRadar!");
        if (mapLayout != null) {

            mapLayout.post(new Runnable() {
                @Override
                public void run() {
                    onRadarSettings();

                }
            });
        }
    }

    @Override
    public void onPause() {
        Log.v("MapsFragment","onPause()");

        super.onPause();
        // The map view is paused before the bitmap pool is cleared, and only when both the layout
        // and the view exist.
        if (mapLayout != null && mapLayout.getMapView() != null) {
            mapLayout.getMapView().onPause();
            freeMemory();
        }

    }

    /**
     * Clears the shared bitmap pool on the calling thread, then runs the library cleanup on a new
     * background thread so onPause is not blocked. The catch blocks only cover creating and
     * starting that thread; anything thrown inside run happens on the other thread.
     */
    private void freeMemory() {
        AllocatedBitmapProvider.getInstance().clear();
        try {

            Thread thread = new Thread (new Runnable() {
                @Override
                public void run() {
                    CleanUpMap.start();
                    Log.v("MapsFragment","CleanUpMap.start() - FINISH");
                }
            });
            thread.start();

        } catch (Exception ee) {
            Log.e("MapsFragment", "CleanUpMap exception ", ee);
        } catch (OutOfMemoryError ee) {
            Log.e("MapsFragment", "CleanUpMap error ", ee);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Where premium purchases are not allowed, the lightning item is removed from the menu
        // instead of being shown as a purchase prompt.
        inflater.inflate(R.menu.maps, menu);
        mOptionsMenu = menu;
        if (!PreferenceFragment.isAllowedToBuyPremium()) {
            menu.removeItem(R.id.light);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int resourceId = -1 ;
        // Before the tap is handled, each radar, satellite and lightning item in the stored menu
        // gets its plain icon back, so only the item chosen below ends up with an onselected icon.
        if (mOptionsMenu != null) {
            for (int i = 0; i < mOptionsMenu.size(); i++){
                switch (mOptionsMenu.getItem(i).getItemId()) {
                    case R.id.light:
                        resourceId = R.drawable.tb_light;
                        break;
                    case R.id.satellite:
                        resourceId = R.drawable.tb_satellite;
                        break;
                    case R.id.radar:
                        resourceId = R.drawable.tb_radar;
                        break;
                }
                if (resourceId != -1) {
                    mOptionsMenu.getItem(i).setIcon(resourceId);
                }
            }
        }



        // A null item goes straight to the superclass.
        if (item == null) {
            ret = super.onOptionsItemSelected(item);
            return ret;
        }

        // ret stays true for the items handled here; only the default case returns the superclass
        // result.
        ret = true;
        switch (item.getItemId()) {
            case R.id.light:
                if (getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                            AnalyticsHelper.TrackerName.APP_TRACKER,
                            "weathermaps",
                            "Open Lighntning");

                }

                onLight();
                item.setIcon(R.drawable.tb_light_onselected);
                break;
            case R.id.radar:
                if (getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                            AnalyticsHelper.TrackerName.APP_TRACKER,
                            "weathermaps",
                            "Open Radar");

                }
                onRadar();
                item.setIcon(R.drawable.tb_radar_onselected);
                break;
            case R.id.satellite:
                if (getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                            AnalyticsHelper.TrackerName.APP_TRACKER,
                            "weathermaps",
                            "Open Satellite");

                }
                onSat();
                item.setIcon(R.drawable.tb_satellite_onselected);
                break;
            // The up arrow pops the fragment back stack.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Switches to the group whose id starts with sat and caps the zoom depth according to the
     * subscription.
     */
    public void onSat() {
        Log.v("MapsFragment","onSat");
        if (mapLayout != null && mapLayout.getMapView() != null) {
            mapEngineConfig = mapLayout.getMapView().getConfiguration();
            if (mapEngineConfig != null) {
                MapGroup rootGroup = mapEngineConfig.findGroupPrefix("sat");
                if (rootGroup != null) {
                    // When leaves exist, the first leaf is applied first; auto-select is then
                    // turned off and the root group itself is set, so the root overlay is the one
                    // left active.
                    List<MapGroup> subGroups = rootGroup.getLeaves();
                    if (subGroups != null) {
                        mapLayout.getMapView().setNewOverlay(rootGroup,subGroups.get(0));
                    }
                    mapLayout.getMapView().setAutoSelectDisabled();
                    mapLayout.getMapView().setNewOverlay(rootGroup,rootGroup);
                    // Non-premium users get a zoom cap of 2: the view is set to level 2 and
                    // zoomInFixing is called with the centre read before the change. Premium users
                    // get a cap of 3. onRadar and onLight lift the cap again by setting 999.
                    if (!Settings.getInstance().isPremium()) {
                        IGeoPoint geo = mapLayout.getMapView().getMapCenter();
                        mapLayout.getMapView().setMaxAllowedZoomLevel(2);
                        mapLayout.getMapView().getController().setZoom(2);
                        mapLayout.getMapView().getController().zoomInFixing(new GeoPoint(geo.getLatitudeE6(),geo.getLongitudeE6()));
                    } else {
                        mapLayout.getMapView().setMaxAllowedZoomLevel(3);
                    }
                }
            } else {
                Log.e("MapsFragment","mapEngineConfig == null");

            }
        }
    }

    /**
     * Shows radar for the saved location rather than the map centre, and does nothing when no
     * location is set; selectRadar uses it for the first automatic selection.
     */
    public void onRadarSettings() {
        Log.v("MapsFragment","onRadar");

        Location location = Settings.getInstance().getLocation();
        if (location != null) {
            float latitude = (float) location.getLatitude();
            float longitude = (float)  location.getLongitude();
            onRadar(latitude,longitude);
        }
    }


    /**
     * Shows radar for the current map centre. E6 values are millionths of a degree, so a
     * latitudeE6 of 52520000 becomes 52.52 degrees.
     */
    public void onRadar() {
        Log.v("MapsFragment","onRadar");

        if (mapLayout != null && mapLayout.getMapView() != null) {
             IGeoPoint geo = mapLayout.getMapView().getMapCenter();
             if(geo != null) {
                 float centerLat = (float) (geo.getLatitudeE6() / 1e6);
                 float centerLon = (float) (geo.getLongitudeE6() / 1e6);
                 onRadar(centerLat, centerLon);
             }
        }
    }

    /**
     * Prefers the group with prefix rad-prec when it exists and contains the point, otherwise uses
     * the rad group. Unlike onSat and onLight, it leaves auto-select on for that group, and it
     * lifts the zoom cap with 999.
     */
    private void onRadar(float latitude,float longitude) {
        if (mapLayout != null && mapLayout.getMapView() != null) {
            mapEngineConfig = mapLayout.getMapView().getConfiguration();
            if (mapEngineConfig != null) {

                MapGroup rootGroup = mapEngineConfig.findGroupPrefix("rad-prec");
                // Example: if the rad-prec group's area does not contain the given point, the rad
                // group is chosen instead.
                if (rootGroup == null || rootGroup.containsGeo(latitude,longitude) == false) {
                    rootGroup = mapEngineConfig.findGroupPrefix("rad");
                    Log.v("MapsFragment","Fallback to radar instead of prec radar");
                }

                mapLayout.getMapView().setUseAutoSelect(rootGroup);
                mapLayout.getMapView().setMaxAllowedZoomLevel(999);

            } else {
                Log.e("MapsFragment","mapEngineConfig == null");

            }
        }

    }

    public void onLight() {
        Log.v("MapsFragment","onLight");

        // Non-premium users get an analytics event and the lightning purchase screen, and the map
        // is not changed.
        if (Settings.getInstance().isPremium() == false) {
            if (getActivity() != null) {
                AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                        AnalyticsHelper.TrackerName.APP_TRACKER,
                        "weathermaps",
                        "Open Buy premium",
                        BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(
                                BuySubscriptionActivity.PremiumFeatures.Lightning));
            }
            StoreTools.startBuyingActivity(getActivity(), BuySubscriptionActivity.PremiumFeatures.Lightning, this);
        } else {
            if (mapLayout != null && mapLayout.getMapView() != null) {
                mapEngineConfig = mapLayout.getMapView().getConfiguration();
                if (mapEngineConfig != null) {
                    MapGroup rootGroup = mapEngineConfig.findGroupPrefix("lightning");
                    if (rootGroup != null) {
                        // As in onSat, auto-select is turned off before the group is set, and the
                        // zoom cap is lifted afterwards.
                        mapLayout.getMapView().setAutoSelectDisabled();
                        mapLayout.getMapView().setNewOverlay(rootGroup,rootGroup);
                        mapLayout.getMapView().setMaxAllowedZoomLevel(999);
                    }
                } else {
                    Log.e("MapsFragment","mapEngineConfig == null");

                }
            }
        }
    }

    /**
     * The abort, denial and result callbacks for the storage request take no action, and
     * permissionsResult returns false.
     */
    @Override
    public void permissionsRequestAborted(int requestCode) {
    }

    @Override
    public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public void permissionDenied(int requestCode) {
    }


    /**
     * Sets the title and subtitle together, so a null secondary clears any subtitle; the cast
     * expects an AppCompatActivity host.
     */
    void updateTitle(String txt,String secondary) {
        if (getActivity() != null) {
            android.support.v7.app.ActionBar aB = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (aB != null) {
                aB.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP, android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
                aB.setTitle(txt);
                aB.setSubtitle(secondary);
            }
        }
    }


    @Override
    public void onDestroy() {

        // Undoes the registrations made in initReady. If the layout, legend or play control is
        // null, for example when the view was never created, the NullPointerException is logged
        // and destruction still completes.
        try {
            mapLayout.getLegend().unregisterInfoClickedObserver(this);
            mapLayout.getPlayControl().unregisterPlayControlClickedObserver(this);
        } catch(NullPointerException e) {
            Log.e("MapsFragment", e + " in onDestroy()");
        }

        super.onDestroy();
    }





    //IMapViewObserver
    @Override
    public void newOverlay(MapGroup grp,MapParameterDescriptor map,int overlayCount) {
        // On each new overlay the timeline jumps to the frame count minus one minus the progress
        // count. Example: 12 frames and a progress count of 3 give position 8; a result of 0 or
        // below leaves the position unchanged.
        Log.v("MapsFragment","newOverlay ! " + (grp != null ? grp.getId() : "null"));
        int position = mapLayout.getMapView().getFrameCount()-1-mapLayout.getMapView().getProgressCount();
        if(position > 0) {
            mapLayout.getMapView().setAt(position);
        }
    }

    @Override
    public void newFrame(MapParameterDescriptor map, Calendar calendar,int index) {
        // The play control shows the date of each new frame; a null calendar skips only this step.
        if (calendar != null && mapLayout != null && mapLayout.getPlayControl() != null)
            mapLayout.getPlayControl().setCurrentFrameDate(calendar.getTime());
        // Non-premium users see the timeline, but every frame reinstalls click and seek listeners
        // that open the purchase screen, replacing the listeners set on the previous frame.
        if (Settings.getInstance().isPremium() == false) {
            if (mapLayout != null && mapLayout.getPlayControl() != null) {
                // Where premium cannot be bought, the play control is hidden instead of offering a
                // purchase.
                if (!PreferenceFragment.isAllowedToBuyPremium()) {
                    mapLayout.getPlayControl().setVisibility(View.GONE);
                }

                mapLayout.getPlayControl().updateScrollbar(index);

                if (mapLayout.getMapView().isPlay() == true) {
                    mapLayout.getPlayControl().onPlay(null);
                }

                mapLayout.getPlayControl().setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                    AnalyticsHelper.TrackerName.APP_TRACKER,
                                    "weathermaps",
                                    "Open Buy premium",
                                    BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(
                                            BuySubscriptionActivity.PremiumFeatures.PlayRadSat));
                        }

                        StoreTools.startBuyingActivity(getActivity(),
                                BuySubscriptionActivity.PremiumFeatures.PlayRadSat, MapsFragment.this);
                    }
                });
                // Only lifting a finger off the seek bar reacts; progress changes and the start of
                // a touch are ignored.
                mapLayout.getPlayControl().setSeekbarListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (getActivity() != null) {
                            AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                    AnalyticsHelper.TrackerName.APP_TRACKER,
                                    "weathermaps",
                                    "Open Buy premium",
                                    BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(
                                            BuySubscriptionActivity.PremiumFeatures.PlayRadSat));
                        }

                        StoreTools.startBuyingActivity(getActivity(),
                                BuySubscriptionActivity.PremiumFeatures.PlayRadSat, MapsFragment.this);
                    }
                });


            }
        } else {
            // Premium users keep the play control's own handlers; only the scrollbar position
            // follows the frame index.
            if (mapLayout != null && mapLayout.getPlayControl() != null) {
                mapLayout.getPlayControl().updateScrollbar(index);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, including returns from other screens.
        AnalyticsHelper.sendAnalyticEvent("visited_global_map", null);
    }

    /**
     * The menu, goto and play/pause callbacks from the map view take no action on this screen.
     */
    @Override
    public void showMenu(MapGroup map) {
    }

    @Override
    public void onGoto(String id) {

    }

    @Override
    public void onPlayPause(boolean value) {
    }

    /**
     * Called back by the map library; all setup that needs the map view happens here, and when the
     * layout or view is missing, an error toast is shown instead.
     */
    @Override
    public void initReady() {
        Log.v("MapsFragment","initReady ! ");
        if (mapLayout != null && mapLayout.getMapView() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            }

            mapLayout.getMapView().setMapObserver(this);
            // Limits scrolling to the whole globe: north 90, east 180, south -90 and west -180
            // degrees.
            mapLayout.getMapView().setScrollableAreaLimit(new BoundingBoxE6(90.0,180.0,-90.0,-180.0));
            if (Settings.getInstance().isPremium() == true) {
                // Premium users get a forecast limit of 15; others keep the view's default.
                mapLayout.getMapView().setMaximiumForecast(15);
            }
            // With a saved location, the map starts at zoom 4 centred on it and the city overlay
            // marks it; without one, the view keeps its default position.
            Location l = Settings.getInstance().getLocation();
            if (l != null) {
                mapLayout.getMapView().getController().setZoom(4);
                mapLayout.getMapView().getController().setCenter(new GeoPoint (l.getLatitude(),l.getLongitude()));
                mapLayout.getCityOverlay().setLocation(l.getName(),l.getId(),l.getLatitude(),l.getLongitude());
            }
            // Lets the map view open the fragment's context menu on a long press.
            registerForContextMenu(mapLayout.getMapView());
            if (mapLayout.getMenu() != null) {
                // The layout's own menu is hidden because the action bar items switch layers on
                // this screen.
                mapLayout.getMenu().setVisibility(View.GONE);
            }
            // Clearing the flag before posting means any later initReady call on this instance
            // leaves the user's chosen layer alone.
            if (gotoRadar == true) { // only auto-select radar the first time this screen is opened
                gotoRadar = false;
                selectRadar();
            }

            // Registered after the radar post, which only runs after this method has returned;
            // onDestroy removes both registrations.
            mapLayout.getLegend().registerInfoClickedObserver(this);
            mapLayout.getPlayControl().registerPlayControlClickedObserver(this);

            showNonWifiWarning();


        } else {
            Log.e("MapsFragment","no mapLayout");
            if (getActivity() != null) {
                Toast.makeText(getActivity(),getString(R.string.error_map_load),Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showNonWifiWarning() {
    }
    /**
     * Turns legend and play-control clicks into analytics events; the map itself is not changed
     * here.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof MapLegend.InfoClickedObservable) {

            if (getActivity() != null) {
                AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                        AnalyticsHelper.TrackerName.APP_TRACKER,
                        "weathermaps",
                        "Legend"
                        );
            }

        } else if (observable instanceof MapPlayControl.MapPlayControlClickedObservable) {

            if (o instanceof Integer) {
                int buttonID = ((Integer) o).intValue();
                String action = null;
                // Button id 0 is reported as play/pause, while 1 and 2 are both reported as skip.
                // Any other id sends nothing because action stays null.
                switch(buttonID) {
                    case 0:
                        action = "Play/ Pause";
                        break;
                    case 1:
                    case 2:
                        action = "Skip forward/ backward";
                        break;
                }

                if (action != null && getActivity() != null) {
                    AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                            AnalyticsHelper.TrackerName.APP_TRACKER,
                            "weathermaps",
                            action
                            );
                }
            }
        }
    }


    // Loads map bitmaps from the app's drawables, falling back to the library defaults
    public static class ResourceProxyImpl extends DefaultResourceProxyImpl {

        /**
         * Kept so that getBitmap can decode from the app's resources.
         */
        private final Context mContext;
        public ResourceProxyImpl(final Context pContext) {
            super(pContext);
            mContext = pContext;
        }

        @Override
        public Bitmap getBitmap(ResourceProxy.bitmap pResId)
        {
            int res;
            Bitmap bitmap;
            try {
                // Looks up by reflection a drawable field whose name equals the enum constant's
                // name; a missing field or any other exception falls back to the library's bitmap.
                // Example: a constant named person uses R.drawable.person when the app defines it.
                res = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), res);
            }
            catch (Exception e) {
                bitmap = super.getBitmap(pResId);
            }
            return bitmap;
        }
    }




}
