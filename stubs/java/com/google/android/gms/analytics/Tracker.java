/*
 * Stand-in for Google Analytics' Tracker: it adds its own fields to each hit and writes the hit
 * to the log; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mFields = new HashMap<>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	public synchronized void enableAdvertisingIdCollection(boolean enabled) {
		mFields.put("advertisingIdCollection", String.valueOf(enabled));
	}

	public synchronized void setScreenName(String screenName) {
		mFields.put("&cd", screenName);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(mFields);
		hit.putAll(params);
		Log.v(GoogleAnalytics.TAG, "hit: " + hit);
	}
}
