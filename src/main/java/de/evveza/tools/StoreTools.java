package de.evveza.tools;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.Location;

import de.evveza.MainActivity;
import de.evveza.ui.fragments.GoogleMapsFragment;

/**
 * What differs between the store builds of the app. This is the Google Play build.
 */
public class StoreTools {

	public static boolean isGoogle() {
		return true;
	}

	public static boolean isSamsung() {
		return false;
	}

	public static boolean isAmazon() {
		return false;
	}

	/**
	 * The Samsung store checks the premium state itself; the Google build reads it from the server
	 * in AlertsProApplication.checkForPremium, so there is nothing to do here.
	 */
	public static void invokePremiumCheck(Activity activity) {
	}

	/**
	 * Prefix of the version sent with every feed request.
	 */
	public static String getAppContraction() {
		return "APG";
	}

	public static String getAnalyticPropertyID() {
		return "UA-00000000-1";
	}

	/**
	 * True under a test host (Robolectric reports its own fingerprint).
	 */
	public static boolean isRunningTest() {
		return "robolectric".equals(Build.FINGERPRINT);
	}

	public static Class<?> getMainActivity() {
		return MainActivity.class;
	}

	public static Fragment getTheWarnMapsFragment(Activity activity) {
		return GoogleMapsFragment.newInstance();
	}

	public static Fragment getWarnMapsFragmentInstance(Activity activity, Location l) {
		return GoogleMapsFragment.newInstance(l);
	}
}
