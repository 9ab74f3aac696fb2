package com.mg.framework.talnelio.plattform;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Logging of the framework, on android.util.Log. The app's de.evveza.Log extends it.
 */
public class Log {

	public static void v(String tag, String txt) {
		android.util.Log.v(tag, txt);
	}

	public static void e(String tag, String txt) {
		android.util.Log.e(tag, txt);
	}

	/**
	 * Takes a Throwable, so Errors such as OutOfMemoryError are logged too.
	 */
	public static void e(String tag, String txt, Throwable t) {
		android.util.Log.e(tag, txt, t);
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
