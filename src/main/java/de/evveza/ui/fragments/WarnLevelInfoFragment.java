/*
 * Shows every warning level as a list row with the level's name and its color on both side strips.
 * WarnLevelAdapter binds each position straight to the array from Warning.getAllWarnLevels().
 */
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.alertspro.R;

import de.evveza.Warning;

public class WarnLevelInfoFragment extends Fragment {

    /**
     * Used for display only: getItem returns null and every id is 0.
     */
    private static class WarnLevelAdapter extends BaseAdapter {
        private final Warning.WarnLevel[] allWarnLevels;
        private final Context context;

        WarnLevelAdapter(Context c, Warning.WarnLevel[] allWarnLevels) {
            context = c;
            this.allWarnLevels = allWarnLevels;
        }

        @Override
        public int getCount() {
            return allWarnLevels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // A recycled row is reused and only its text and colors are overwritten.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                vi = inflater.inflate(R.layout.warnlevel_info, parent, false);
            }

            // If a level's name or color resource is missing, a generic listlayoutitem row,
            // inflated without a parent, takes the place of the level row.
            try {
                TextView tv = (TextView) vi.findViewById(R.id.textview);
                if (tv != null) {
                    String txt = context.getString(Warning.getNameIdForWarnLevel(allWarnLevels[position]));
                    tv.setText(txt);
                }

                // The same level color fills both the left and right strips.
                int levelColor = ContextCompat.getColor(context, Warning.getWarnColorID(allWarnLevels[position]));
                View v = vi.findViewById(R.id.vMainColorLeft);
                if (v != null) {
                    v.setBackgroundColor(levelColor);
                }

                v = vi.findViewById(R.id.vMainColorRight);
                if (v != null) {
                    v.setBackgroundColor(levelColor);
                }

            } catch (Resources.NotFoundException nfe) {
                LayoutInflater vi2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi2.inflate(R.layout.listlayoutitem, null);
            }
            return vi;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_info_warnlevels, container, false);
        if (v != null) {
            // displays the Warning levels
            Warning.WarnLevel[] allWarnLevels = Warning.getAllWarnLevels();

            ListView list = (ListView) v.findViewById(R.id.info_warn_level_list_view);
            if (list != null) {
                // If there are no warning levels, no adapter is set and the list shows nothing.
                if (allWarnLevels != null) {
                    list.setAdapter(new WarnLevelAdapter(getActivity().getApplicationContext(), allWarnLevels));
                }
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The subtitle names this screen. ResortFragment clears it again when it resumes.
                actionBar.setSubtitle(R.string.text_warnlevel);
            }
        }
    }
}
