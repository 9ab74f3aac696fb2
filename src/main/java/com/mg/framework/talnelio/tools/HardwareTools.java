/*
 * Static helpers that read display metrics from an Android Context; a null context yields a
 * fallback of 1 pixel height or density 1.0 instead of failing.
 */
package com.mg.framework.talnelio.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class HardwareTools {

	public static int getDisplayHeight(final Context context) {
		int result = 1;
		if(context != null) {
			DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
			result = displaymetrics.heightPixels;
		}
		return result;
	}
	
	public static float getDisplayDensity(final Context context) {
		float result = 1.0f;
		if(context != null) {
			// Density is read through the application context, whereas the height uses the context
			// passed in.
			result = context.getApplicationContext().getResources().getDisplayMetrics().density;
		}
		return result;
	}
}
