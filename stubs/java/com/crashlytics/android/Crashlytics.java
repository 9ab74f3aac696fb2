/*
 * Stand-in for Crashlytics' crash reporting kit; with the Fabric stand-in nothing is reported.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
