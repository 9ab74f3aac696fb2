package de.evveza.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.Location;

import de.evveza.BuySubscriptionActivity;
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

	/**
	 * The map fragment for the embedded map of the warning details.
	 */
	public static Fragment getWarnMapsFragmentInstance(Activity activity, Location l, boolean touchable, boolean markSelectedLocation) {
		return GoogleMapsFragment.newInstance(l, touchable, markSelectedLocation);
	}

	/**
	 * The store page of an app.
	 */
	public static String getMarketUrl(String packageName) {
		return "market://details?id=" + packageName;
	}

	/**
	 * Opens the purchase screen for the given feature. Does nothing without an activity.
	 */
	public static void startBuyingActivity(Activity activity, BuySubscriptionActivity.PremiumFeatures pf, Fragment caller) {
		if (activity != null) {
			Intent intent = new Intent(activity, BuySubscriptionActivity.class);
			intent.putExtra("alertspro.key_pf", pf);
			intent.putExtra("buysubscriptionactivity.called_from", BuySubscriptionActivity.geneateCalledFromDescription(caller, pf));
			activity.startActivity(intent);
		}
	}

	/**
	 * Opens the premium state screen (de.evveza.PremiumStateActivity, named here until it joins the
	 * build).
	 */
	public static void startPremiumStateActivity(Activity activity) {
		activity.startActivity(new Intent().setClassName(activity, "de.evveza.PremiumStateActivity"));
	}

	/**
	 * A store link in a web page is opened by the store app: its market:// form for a Play web
	 * link, the Play web form for a market:// link. Any other URL comes back unchanged.
	 */
	public static String replaceMarketLink(String url) {
		String web = "https://play.google.com/store/apps/details?";
		if (url.startsWith("market://details?")) {
			return web + url.substring("market://details?".length());
		}
		if (url.startsWith(web)) {
			return "market://details?" + url.substring(web.length());
		}
		return url;
	}
}
