// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/WebViewFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class WebViewFragment extends Fragment {

    public static WebViewFragment newInstance(String url, String subtitle) {
        return newInstance(url, subtitle, null, false);
    }

    public static WebViewFragment newInstance(String url, String subtitle, String additionalText) {
        return newInstance(url, subtitle, additionalText, false);
    }

    public static WebViewFragment newInstance(String url, String subtitle, String additionalText, boolean backstack) {
        WebViewFragment ret = new WebViewFragment();
        Bundle bdl = new Bundle();
        if (url != null) {
            bdl.putString("alertspro.webfragment.url", url);
        }

        if (subtitle != null) {
            bdl.putString("alertspro.webfragment.subtitle", subtitle);
        }

        if (additionalText != null) {
            bdl.putString("alertspro.webfragmentadditionaltext", additionalText);
        }

        bdl.putBoolean("alertspro.webfragmentbackstack", backstack);

        ret.setArguments(bdl);
        return ret;
    }

    public static WebViewFragment newInstanceWithExplicitTitle(String gotoSite, String title, String subtitle, boolean hideAd, SlideInformation slideInformation) {

        WebViewFragment ret = new WebViewFragment();
        Bundle bdl = new Bundle();
        if (gotoSite != null) {
            bdl.putString("alertspro.webfragment.url", gotoSite);
        }

        if (title != null) {
            bdl.putString("alertspro.webfragmenttitle", title);
        }

        if (subtitle != null) {
            bdl.putString("alertspro.webfragment.subtitle", subtitle);
        }

        bdl.putBoolean("alertspro.webfragmenthidead", hideAd);

        // A null slide value is stored as null, and onCreate then keeps slideInformation null.
        bdl.putSerializable("alertspro.webfragmentshowslideinformation", slideInformation);
        ret.setArguments(bdl);
        return ret;
    }


    public enum SlideInformation {
        NoSlideInformation, OpenWarnCard
    }
}
