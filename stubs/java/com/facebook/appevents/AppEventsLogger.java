/*
 * Stand-in for the Facebook SDK's app events logger: nothing is sent; once the SDK is started,
 * app activations and events are written to the log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private final String mPackageName;

	private AppEventsLogger(Context context) {
		mPackageName = context.getPackageName();
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public static void activateApp(Context context) {
		log(context.getPackageName() + " activated");
	}

	public static void deactivateApp(Context context) {
		log(context.getPackageName() + " deactivated");
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		log(mPackageName + " event " + eventName + (parameters != null ? " " + parameters : ""));
	}

	private static void log(String message) {
		if (FacebookSdk.isInitialized()) {
			Log.v(TAG, message);
		}
	}
}
