package de.evveza.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to the store.
 */
public class ReminderTools {

	/**
	 * Opens the store page of an app, in the store app if there is one, else in the browser.
	 */
	public static void openAppInMarketplace(String packageName, Activity activity) {
		if (activity == null || packageName == null) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreTools.getMarketUrl(packageName))));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
