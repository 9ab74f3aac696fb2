/*
 * Shows a map legend made of an info button and a legend image, both hidden at first. Tapping the
 * info button toggles the image, downloading it from the map view's current legend URL, and then
 * notifies observers registered through the info-click observable. Tapping the image shows the
 * selected map group's description as a toast. As an observer of the map view, update receives
 * parameter descriptor arrays. It refreshes or releases the legend image and shows the info button
 * only when a high-resolution legend exists.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evveza.mapengine.R;
import com.talnelio.ui.ImageDownloader;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class MapLegend extends RelativeLayout implements Observer {

    private MapView mOsmv;

    /**
     * A wrapper class that implements the observer pattern on clicking on the 'i' button
     */
    public class InfoClickedObservable extends Observable
    {
        public void notifyObservers(View v)
        {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears that flag afterwards, so it must be set before every notification.
            setChanged();
            super.notifyObservers(v);
        }
    }

    /**
     * Observers are notified only after onInfo has toggled the image, so they see the new
     * visibility.
     */
    private final InfoClickedObservable infoClickedObservable = new InfoClickedObservable();
    /**
     * Registers an observer that is notified when the info button in the legend is pressed.
     * @param o the observer to add; ignored if null
     */
    public void registerInfoClickedObserver(Observer o)
    {
        if(o != null)
        {
            infoClickedObservable.addObserver(o);
        }
    }

    /**
     * Unregisters an observer that is notified when the info button in the legend is pressed.
     * @param o the observer to remove; ignored if null
     */
    public void unregisterInfoClickedObserver(Observer o)
    {
        if(o != null)
        {
            infoClickedObservable.deleteObserver(o);
        }
    }


    /**
     * Reference to our activity, used for downloading the legend image.
     */
    private WeakReference<Activity> activity;

    /**
     * Only the constructors taking an Activity inflate the layout and store the activity; only the
     * three-argument one also sets the map view that the click handlers and update read.
     */
    public MapLegend(Context context) {
        super(context);
    }

    public MapLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapLegend(Activity context, AttributeSet attrs) {
        super(context, attrs);
        activity = new WeakReference<Activity>(context);
        initView(context, R.layout.menu_legend);
    }

    public MapLegend(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = new WeakReference<Activity>(context);
        initView(context, R.layout.menu_legend);
    }

    public MapLegend(Activity context, MapView mapView, int layoutId) {
        super(context);
        activity = new WeakReference<Activity>(context);
        initView(context, layoutId);
        mOsmv = mapView;
    }

    private void initView(Context context, int layoutId) {
        LayoutInflater.from(context).inflate(layoutId, this, true);
        View v = findViewById(R.id.map_legend_info);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onInfo(v);
                    infoClickedObservable.notifyObservers(v);
                }
            });
            // The button is hidden until update finds a descriptor whose legend has a
            // high-resolution form.
            v.setVisibility(GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);

        iv.setVisibility(GONE);
        iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onLegendClick();
            }
        });
    }

    public void onLegendClick() {
        if (mOsmv != null && mOsmv.getConfiguration() != null) {
            // Looks up the group for the map view's selected id in its configuration; no toast is
            // shown when there is no such group or it has no description.
            MapGroup grp = mOsmv.getConfiguration().findId(mOsmv.getSelectedId());
            if (grp != null) if (grp.getDescription() != null) {
                Toast t = Toast.makeText(getContext(), grp.getDescription(), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    public void onInfo(View v) {
        ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
        // A second tap hides the image without downloading anything.
        if(iv.getVisibility()==View.VISIBLE){
            iv.setVisibility(View.GONE);
        }else {
            // The image is made visible even when there is no URL, in which case only a log line
            // is written.
            if (mOsmv.currentLegendUrl() != null) ImageDownloader.downloadImageAndSet(activity.get(), mOsmv.currentLegendUrl(), null, iv);
            else Log.v("MapLegend", "No url!");
            iv.setVisibility(View.VISIBLE);
        }
    }

    private boolean isScreenSizeLarge() {
        // The masked size is compared as an ordered value, so both large and extra-large screens
        // count.
        return ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MapParameterDescriptor[]) {
            MapParameterDescriptor[] grp = (MapParameterDescriptor[]) data;

            final ImageView iv = (ImageView) findViewById(R.id.map_legend_image);
            // A visible image is reloaded for the new legend, using the high-resolution form on
            // large screens; a null URL hides it and clears its bitmap.
            if(iv.getVisibility()==View.VISIBLE)
            {
                final boolean useBig = isScreenSizeLarge();
                // the legend's full URL from the map view, as in onInfo
                String url = mOsmv.currentLegendUrl();
                if(useBig){ url = MapParameterDescriptor.toHires(url); }

                if(url == null)
                {
                    iv.setVisibility(View.GONE);
                    iv.setImageBitmap(null);
                }
                else
                {
                    ImageDownloader.downloadImageAndSet(activity.get(), url, null, iv);
                }
            }
            else
            {
                // release the legend image while it is hidden
                iv.setImageBitmap(null);
            }

            final View v = findViewById(R.id.map_legend_info);
            // only show the button if there is a legend file available.
            if (v != null && grp[0] != null) v.setVisibility(MapParameterDescriptor.toHires(grp[0].getLegend()) == null ? View.GONE : View.VISIBLE);
        }
    }
}
