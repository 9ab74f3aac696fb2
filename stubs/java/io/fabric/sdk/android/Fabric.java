/*
 * Stand-in for Fabric's start-up: the kits it is given are noted in the log; nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			Log.v("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
		return new Fabric();
	}
}
