// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PreferenceFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

public class PreferenceFragment extends Fragment {

    public static boolean wantAutoLocation(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                result = pref.getBoolean("wantautolocation", true);
            }
        }
        return result;
    }
}
