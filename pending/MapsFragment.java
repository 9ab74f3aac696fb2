// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/MapsFragment.java, which stays excluded
// from the build until [9 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MapsFragment extends Fragment {

    /**
     * The flag decides whether initReady switches to radar once. The key must match the literal
     * read in onCreate.
     */
    public static MapsFragment getInstance(boolean showRadar) {
        MapsFragment ret = new MapsFragment ();
        Bundle  bdl = new Bundle();
        bdl.putBoolean("de.evveza.com.mapfragment.gotoradar",showRadar);
        ret.setArguments(bdl);
        return ret;
    }

}
