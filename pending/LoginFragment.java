// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/LoginFragment.java, which stays excluded
// from the build until [7 of 11] brings it in. It holds only the members that the settings screens'
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class LoginFragment extends Fragment {

    public static LoginFragment getInstance(){
        LoginFragment ret = new LoginFragment();

        Bundle bdl = new Bundle();
        bdl.putBoolean("LoginFragment.was.permission.ask254",false);
        ret.setArguments(bdl);

        return ret;
    }
}
