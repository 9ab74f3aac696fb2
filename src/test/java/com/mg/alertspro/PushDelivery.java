package com.mg.alertspro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.ui.fragments.PushSettingsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Delivers pushes as the push service does: a broadcast to the app's receiver, then the service
 * it starts runs on its own thread and is ended once it stops itself.
 */
public final class PushDelivery {

	private PushDelivery() {
	}

	public static void deliver(String... keysAndValues) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.mg.alertspro").setPackage(app.getPackageName());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			push.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		service.destroy();
	}

	/**
	 * The notification that the pushes posted (they replace one another), or null.
	 */
	public static Notification posted() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	/**
	 * Stores the default favourites, as a change of them does, and gives the named one.
	 */
	public static Location favourite(String name) {
		Favorites favs = Settings.getInstance().getFavorites();
		Settings.getInstance().setFavorites(favs);
		for (int i = 0; i < favs.size(); i++) {
			if (name.equals(favs.get(i).getName())) {
				return favs.get(i);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * The place's push switch, as its push settings set it.
	 */
	public static Location pushesOn(String name) {
		Location l = favourite(name);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(PushSettingsFragment.getPrefKeyForPushOnOff(l), true).commit();
		return l;
	}
}
