/*
 * Stand-in for the Facebook SDK's entry point: it only notes that the SDK was started, which the
 * app events logger asks before it logs.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	private static volatile boolean sInitialized;

	public static void sdkInitialize(Context context) {
		sInitialized = true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}
}
