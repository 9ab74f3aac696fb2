/*
 * Shows a map image and place details for one location inside a WebView. onCreateView reads the
 * map URL and a serialized location from the arguments, then asks the FeedProxy for that
 * location's info with this fragment registered as observer. onResume sizes the WebView and draws
 * the current map URL. update() receives the fetched LocationInfo list and switches to the UI
 * thread. It fills the text views and title from the "city" entry, and when an "obs" entry is also
 * present it replaces sourceUrl with a newly built map URL and redraws. The observer is removed in
 * onPause and registered again in onResume.
 */
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationInfo;
import com.mg.framework.talnelio.plattform.GoogleMapsBitmapBuilder;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class LocationMapFragment extends Fragment implements Observer {

    /**
     * Assigned only in onCreateView when the layout inflates; onResume and onPause call it without
     * a null check.
     */
    private FeedProxy feedProxy;
    private View v;

    /**
     * Starts as the "LM_URL" argument and is later overwritten by the map URL built in update();
     * updateBitmap appends "&size=...", so the URL is expected to already carry a query part.
     */
    private String sourceUrl;

    public LocationMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed so the home (up) item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        v = inflater.inflate(R.layout.location_map_fragment, container, false);

        if (v != null) {
            feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(getActivity().getApplicationContext()));

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
                }
            }

            final Bundle bndl = getArguments();
            if (bndl != null) {
                sourceUrl = (String) bndl.get("LM_URL");
                final String persistenceString = (String) bndl.get("LM_LOCATION");
                // The location arrives as a persisted string under "LM_LOCATION"; when it does not
                // parse, no fetch starts and the map keeps the URL from "LM_URL".
                final Location l = Location.fromString(persistenceString);
                if (l != null) {
                    // registered before the fetch, so an answer that comes before onResume is not lost
                    feedProxy.setObserver(this);
                    feedProxy.fetchLocationInfo(l);
                }
                else
                    Log.e("LocationMapFragment", "No location!");
            }
        }


        return v;
    }

    /**
     * Float division keeps fractions before rounding, e.g. number 1917 and percent 50 give 19.17 *
     * 50 = 958.5, which rounds to 959.
     */
    private static int getPercentOf(int number, int percent)
      {
          return Math.round((number/100f)*percent);
      }

    @Override
    public void onResume() {
        super.onResume();
        feedProxy.setObserver(this);

        // On large displays the activity is told to hide its secondary pane while this map is
        // shown.
        if (MainActivity.isLargeDisplay) {
            MainActivity main = (MainActivity)getActivity();
            if (main != null)
                main.forceHideSecondaryFragmentOnLargeDisplay();
        }

        final WebView webview = (WebView) v.findViewById(R.id.location_map_sat);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The WebView height is set to half the display height before the image is requested, so
        // updateBitmap can read a real size once layout has run.
        final int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        ViewGroup.LayoutParams params = webview.getLayoutParams();
        params.height =  getPercentOf(height,50);
        webview.setLayoutParams(params);

        updateBitmap();
    }

    @Override
    public void onPause() {
        super.onPause();
        feedProxy.removeObserver(this);
    }

    private void updateBitmap() {

        final WebView webview = (WebView) v.findViewById(R.id.location_map_sat);

        String imageUrl = sourceUrl;
        Log.v("LocationMapFragment", "updateBitmap "+sourceUrl);

        // Before layout the WebView reports 0, so the width falls back to the screen width and the
        // height to a third of the screen height, e.g. 0x0 on a 1080x1920 screen becomes 1080x640.
        int x = webview.getWidth();
        int y = webview.getHeight();

        if (x==0)
            x = getResources().getDisplayMetrics().widthPixels;

        if (y==0)
            y = getResources().getDisplayMetrics().heightPixels / 3;

		// Locale.ENGLISH keeps the digits ASCII in the URL; with x=1080 and y=640 this appends
		// "&size=1086x640", the width padded by 6.
		imageUrl += String.format(Locale.ENGLISH, "&size=%dx%d",x+6,y);

		Log.v("LocationMapFragment", "size "+x+" / "+y);

        // The image is drawn as a centered, non-repeating CSS background, so a picture larger than
        // the view is cropped evenly around its center.
        String html = "<html><head><style> body { background-image: url(%s); " +
                "background-position: center; background-attachment: fixed; background-repeat: no-repeat; }" +
                "</style></head><body></body></html>";
        html = String.format(html, imageUrl);
        webview.loadData(html, "text/html", "utf-8");
    }

    @Override
    public void update(Observable observable, final Object data) {
        // The element type is checked on the first item only, so an empty list or a list of other
        // objects is ignored before the unchecked cast below.
        if (data instanceof ArrayList) {

            Object toTest = null;
            if (!((ArrayList<?>) data).isEmpty()) {
                toTest = ((ArrayList<?>) data).get(0);
            }
            if (toTest instanceof LocationInfo) {
                // The callback may come off the UI thread; views are touched only inside
                // runOnUiThread, and an answer that arrives while detached is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("LocationMapFragment", "data!");

                            LocationInfo city = null;
                            LocationInfo obs = null;

                            final List<LocationInfo> li = (List<LocationInfo>) data;
                            // Every "city" entry updates the text views, so the last one wins; the
                            // "obs" entry is only kept to decide whether a new map is built.
                            for (int at = 0; at < li.size(); at++) {
                                if (li.get(at).getType().equalsIgnoreCase("city")) {
                                    city = li.get(at);

                                    updateCity(city);

                                    Log.v("LocationMapFragment", "LocationInfo city " + city.getName());
                                } else if (li.get(at).getType().equalsIgnoreCase("obs")) {

                                    obs = li.get(at);

                                    Log.v("LocationMapFragment", "LocationInfo obs " + obs.getName());
                                }
                            }

                            // With only a city or only an obs entry, the text views change but the
                            // map keeps its previous URL.
                            if (city != null && obs != null) {

                                // The map centers on the city at zoom 8 with a red marker labeled
                                // by the first character of the local_forecast string.
                                final GoogleMapsBitmapBuilder builder = GoogleMapsBitmapBuilder.Base().
                                        addLocation(city.getLat(), city.getLon()).
                                        zoom(8).
                                        defaultMap().
                                                addMarker("red", city.getLat(), city.getLon(),
                                                getString(R.string.local_forecast).charAt(0));

                                sourceUrl = builder.string();

                                updateBitmap();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Each text view is filled only when it exists in the inflated layout; the action bar title is
     * set to the place name.
     */
    private void updateCity(LocationInfo li) {
        final TextView tv = (TextView) v.findViewById(R.id.location_info_location);
        if (tv != null)
            tv.setText(li.positionString());

        final TextView tv1 = (TextView) v.findViewById(R.id.location_info_elevation);
        if (tv1 != null) {
            tv1.setText(li.getElevation());
        }

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(li.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            {

                // Up navigation pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();

                ret = true;
            } break;
            default:
                ret = super.onOptionsItemSelected(item);

        }
        return ret;
    }
}
