/*
 * Stand-in for Google Analytics v4 (play-services-analytics). Nothing is sent: the trackers write
 * their hits to the log.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	static final String TAG = "GoogleAnalytics";

	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * A tracker configured by an XML resource; it is named after the resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(mContext.getResources().getResourceEntryName(configResId));
	}

	public void reportActivityStart(Activity activity) {
		Log.v(TAG, "activity start: " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.v(TAG, "activity stop: " + activity.getClass().getSimpleName());
	}
}
