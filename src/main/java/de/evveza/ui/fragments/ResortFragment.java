/*
 * Shows the user's favorite locations in a TouchListView where rows can be dragged to reorder,
 * removed through the list's remove gesture, or deleted with a per-row button. The FavoritesOnly
 * adapter wraps the Favorites object from Settings, and each change it makes saves that object to
 * AndroidFavoriteStorage right away. onPause then sends the final list to the server on a
 * background thread and stores it in Settings only if that update reports success. The delete
 * button also clears the location's push preferences and its cache entry, which the list's remove
 * gesture does not.
 */
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AnalyticsHelper;
import de.evveza.AndroidFavoriteStorage;
import de.evveza.Log;
import de.evveza.Warning;
import de.evveza.ui.views.TouchListView;

public class ResortFragment extends Fragment {
    private TouchListView lv;
    private FavoritesOnly adapter;
    /**
     * Moves a favorite by removing it and then inserting it. The target index applies to the list
     * after the removal. remove() and insert() each save to AndroidFavoriteStorage.
     */
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // The item is read at the original index before removal. After remove() the indices
            // shift and the same index may point at another location.
            Log.v("ResortFragment", "onDrop " + ((Location) adapter.getItem(from)).getName() + " favorite from " + from + " -> " + to);
            Location item = (Location) adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            // The adapter's notifyDataSetChanged already fires in remove and insert, so a drag
            // saves to storage twice and this only asks for a redraw.
            lv.invalidate();
        }

    };

    /**
     * The list's remove gesture goes only through the adapter: storage is updated, but push
     * preferences and the location cache are left alone.
     */
    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {

        @Override
        public void remove(int which) {
            Log.v("ResortFragment", "remove favorite");
            adapter.remove((Location) adapter.getItem(which));
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_resort, container, false);
        if (v != null) {
            Log.v("ResortFragment", "OnCreate");

            // The adapter works directly on the Favorites that Settings returns. onPause reads the
            // same object back through getFavorites().
            adapter = new FavoritesOnly(getActivity().getApplicationContext(), Settings.getInstance().getFavorites());

            lv = (TouchListView) v.findViewById(R.id.listView);
            lv.setDropListener(onDrop);
            lv.setRemoveListener(onRemove);
            lv.setAdapter(adapter);

            lv.setBackgroundColor(getResources().getColor(R.color.windowGray));
            // The drag handle is the action_image view, which getView fills with the layers icon
            // on every row.
            lv.setGrabber(R.id.action_image);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPause() {

        // The context and favorites are captured before super.onPause. The thread may run after
        // the fragment has lost its activity.
        final Context context = ResortFragment.this.getActivity();
        final Favorites favs = adapter.getFavorites();

        super.onPause();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Settings is only updated when the server update reports success. Local storage
                // already holds the list because the adapter saved it on each change.
                if (SearchByNameFragment.updateServerLocations(context, favs)) {
                    Settings.getInstance().setFavorites(favs);
                }
            }

        };

        Thread t = new Thread(r);
        t.start();
    }

    @Override
    public void onResume() {
        // The title is set and the subtitle cleared, because other fragments such as the redeem
        // and warn-level screens set a subtitle on the same action bar.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getActivity().getResources().getString(R.string.location_locations));
                actionBar.setSubtitle(null);
            }
        }
        super.onResume();
    }

    /**
     * Removes, for every warning type, the preference key that PushSettingsFragment builds for
     * this location. commit() writes the change synchronously before returning.
     */
    private static void removePushSetting(Context context, Location l) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = preferences.edit();

        for (Warning.WarnType type : Warning.getAllWarnTypes()) {
            String key = PushSettingsFragment.getPrefKey(type, l);
            ed.remove(key);
        }

        ed.commit();
    }

    /**
     * Adapter over a Favorites list. Positions map straight to favs.get(position), and every
     * change is saved to storage at once.
     */
    public static class FavoritesOnly extends BaseAdapter {
        private Context context;
        private String myLocationString;
        private Favorites favs;

        public FavoritesOnly(Context c, Favorites favs) {
            context = c;
            this.favs = favs;
            Log.v("ResortFragment", "FavoritesOnly()");
            myLocationString = c.getString(R.string.menu_mylocation);
        }

        Favorites getFavorites() {
            return favs;
        }

        @Override
        public int getCount() {
            return favs.size();
        }

        @Override
        public Object getItem(int position) {
            return favs.get(position);
        }

        /**
         * Ids come from the location's hashCode and are declared stable. Two locations with equal
         * hash codes would share an id.
         */
        @Override
        public long getItemId(int position) {
            return favs.get(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return favs.size() == 0;
        }

        /**
         * convertView is ignored, so each call inflates a fresh row and sets its listeners again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.layout_faveditemlayout, parent, false);
            if (v != null) {
                final Location l = favs.get(position);
                ImageView iv = (ImageView) v.findViewById(R.id.action_image);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // The automatic current-location entry gets the my-location label and icon and a
                // grayed handle. The delete button is made visible only in the other branch.
                if (l instanceof AutoLocation) {
                    tv.setText(myLocationString);
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mylocation, 0, 0, 0);

                    // grayscale, without transparency
                    iv.setColorFilter(new ColorMatrixColorFilter(new float[] { 0.33f, 0.33f, 0.33f, 0.0f, 0.0f, //
                        0.33f, 0.33f, 0.33f, 0.0f, 0.0f, //
                        0.33f, 0.33f, 0.33f, 0.0f, 0.0f, //
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f }));

                    iv.setVisibility(View.VISIBLE);
                } else {
                    tv.setText(l.getName());
                    ImageView iv1 = (ImageView) v.findViewById(R.id.delete_row);
                    iv1.setVisibility(View.VISIBLE);

                    iv1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The delete button's parent is taken as the row. If the row or the
                            // animation is missing, the location is removed at once instead of
                            // after the animation.
                            View row = (View) view.getParent();

                            if (row != null) {
                                Animation an = AnimationUtils.loadAnimation(row.getContext(), R.anim.rowout);

                                if (an != null) {
                                    row.setBackgroundColor(ContextCompat.getColor(row.getContext(), R.color.warnLevelRed));
                                    an.setDuration(400);
                                    an.setInterpolator(new AccelerateDecelerateInterpolator());
                                    an.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            FavoritesOnly.this.remove(l);
                                        }
                                    });
                                    // The row is hidden and the animation started. The adapter
                                    // removal waits for onAnimationEnd.
                                    row.setVisibility(View.GONE);
                                    row.startAnimation(an);
                                } else {
                                    FavoritesOnly.this.remove(l);
                                }
                            } else {
                                FavoritesOnly.this.remove(l);
                            }

                            {
                                AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "search", "Favorite deleted");
                            }
                            // Push preferences and the cache entry are cleared at click time,
                            // before the animated removal finishes.
                            removePushSetting(context, l);
                            AlertsProApplication.removeFromCache(l);
                        }
                    });
                }
                TextView tv1 = (TextView) v.findViewById(android.R.id.text2);
                if (tv1 != null) {
                    // Null or empty parts are skipped. For example, name Bern, country Switzerland
                    // and province BE give "Bern, Switzerland, BE", while a missing country gives
                    // "Bern, BE".
                    String second = l.getName();
                    if (l.getCountryname() != null && !l.getCountryname().equals("")) {
                        second += ", " + l.getCountryname();
                    }
                    if (l.getProvince() != null && !l.getProvince().equals("")) {
                        second += ", " + l.getProvince();
                    }
                    tv1.setText(second);
                }

                ImageView iv1 = (ImageView) v.findViewById(R.id.action_image);
                if (iv1 != null) {
                    iv1.setImageResource(R.drawable.ic_layers);
                }
            }

            return v;
        }

        /**
         * A null location is ignored. A deletion is saved to storage immediately, and so is the
         * insert() of a reorder; the server hears of it in onPause.
         */
        public void remove(Location l) {
            if (l != null) {
                // notifyDataSetChanged runs before the save, so the list updates even while
                // storage is being written.
                favs.deleteAlways(l);
                notifyDataSetChanged();
                new AndroidFavoriteStorage(context).save(favs);
            }
        }

        public void insert(Location l, int position) {
            favs.insert(l, position);
            notifyDataSetChanged();
            new AndroidFavoriteStorage(context).save(favs);
        }

    }

}
