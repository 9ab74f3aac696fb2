// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/GoogleMapsFragment.java, which stays excluded
// from the build until [10 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.model.AlertsProAutoLocationProvider;

public class GoogleMapsFragment extends Fragment {

    public static TileOverlay alertOverlay = null;

    /**
     * Key used in bundle to store touchable property.
     */
    private static final String BUNDLE_TOUCHABLE = "alertspro.googlemapsfragment.touchable";
    /**
     * Key used in bundle to store markSelectedLocation property.
     */
    private static final String BUNDLE_MARK_SELECTED_LOCATION = "alertspro.googlemapsfragment.markSelectedLocation";

    /**
     * A null-safe way to initiate a new instance of this class.
     */
    public static GoogleMapsFragment newInstance() {
        GoogleMapsFragment r = new GoogleMapsFragment();
        Settings s = Settings.getInstance();
        if (s != null) {
            double lat = 0.0;
            double lon = 0.0;
            Favorites favs = s.getFavorites();
            // The first favorite is used only if it is an auto-location that currently has a geo
            // position.
            if (favs != null && favs.size() > 0 && favs.get(0) instanceof AlertsProAutoLocationProvider) {
                AlertsProAutoLocationProvider l = (AlertsProAutoLocationProvider) favs.get(0);
                if (l.hasGeoPosition()) {
                    lat = favs.get(0).getLatitude();
                    lon = favs.get(0).getLongitude();
                }
            }
            // A coordinate of exactly 0.0 counts as unset and falls back to the second favorite. A
            // point at lat 0.0, lon 10.0 therefore also falls back.
            if (lat == 0.0 || lon == 0.0) {
                if (favs != null && favs.size() > 1) {
                    lat = favs.get(1).getLatitude();
                    lon = favs.get(1).getLongitude();
                }
            }
            // Arguments are only set for valid coordinates. Without them startPosition stays null
            // and onMapReady leaves the camera where it is.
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

    /**
     * If set, it receives map clicks and info window clicks of premium users instead of the
     * warning details being opened.
     */
    private GoogleMap.OnMapClickListener onMapClickListener;

    /**
     * To reach the map itself, this must be set before onMapReady runs. Info window clicks read it
     * at click time.
     */
    public void setOnClickListener(GoogleMap.OnMapClickListener l) {
        onMapClickListener = l;
    }
}
