// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/RedeemFragment.java, which stays excluded
// from the build until [7 of 11] brings it in. It holds only the members that the settings screens'
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RedeemFragment extends Fragment {

    public static RedeemFragment getInstance() {
        RedeemFragment ret = new RedeemFragment();
        Bundle bdl = new Bundle();
        bdl.putBoolean("RedeemFragment.was.permission.ask222", false);
        ret.setArguments(bdl);
        return ret;
    }
}
