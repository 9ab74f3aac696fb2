package com.mg.framework.talnelio.model;

import android.app.Application;
import android.content.Context;

/**
 * Base of the app's Application: keeps the application context for code without a context of
 * its own. It is set before the subclass's own code runs.
 */
public class EvvezaApplication extends Application {
	private static Context sAppContext;

	public static Context getAppContext() {
		return sAppContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		sAppContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sAppContext = getApplicationContext();
	}
}
