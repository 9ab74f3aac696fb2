/*
 * Stand-in for the Adjust SDK's entry point: nothing is sent. Once started with a config and
 * while enabled, sessions and tracked events are written to the log at the config's level.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

	private static final String TAG = "Adjust";

	private static AdjustConfig sConfig;
	private static boolean sEnabled = true;

	public static synchronized void onCreate(AdjustConfig config) {
		sConfig = config;
	}

	public static void onResume() {
		log("session resumed");
	}

	public static void onPause() {
		log("session paused");
	}

	public static synchronized void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void trackEvent(AdjustEvent event) {
		log("event " + event.mToken + " revenue " + event.mRevenue + " " + event.mCurrency + " partner " + event.mPartnerParameters);
	}

	private static synchronized void log(String message) {
		if (sConfig != null && sEnabled) {
			Log.println(sConfig.mLogLevel.mPriority, TAG, message + " (" + sConfig.mAppToken + ", " + sConfig.mEnvironment + ")");
		}
	}
}
