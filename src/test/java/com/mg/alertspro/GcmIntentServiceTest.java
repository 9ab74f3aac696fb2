/*
 * Drives pushes through PushDelivery, which broadcasts each one and runs the started service until
 * it stops itself. The tests then read notification 100 through PushDelivery.posted and the stored
 * list from default shared preferences. A push reaches a notification only for a place whose push
 * switch was set through pushesOn; favourite alone leaves the push dropped. Alert notifications
 * stack: each later push raises the count and adds its line on top, and the tap intent carries the
 * comma-terminated area IDs in arrival order. The last test opens MainActivity from such a tap and
 * waits through AppState.waitFor for the highlighted row and a refetched cache entry.
 */
package com.mg.alertspro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.SevereWeatherReportManager;
import de.evveza.ui.fragments.WarningsFragment;
import de.evveza.ui.fragments.WebViewFragment;

import com.mg.framework.talnelio.model.Location;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Pushes through GcmBroadcastReceiver and GcmIntentService to their notifications, and a tap on
 * one into the main screen (against the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class GcmIntentServiceTest {

	/**
	 * The Robolectric application, through which every string and preference in these tests is
	 * read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the notification's main text; a notification without EXTRA_TEXT fails here with a
	 * NullPointerException instead of an assertion message.
	 */
	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private String storedList() {
		// Gives "" both when the key was never written and when it was cleared, so a comparison
		// against "" covers either case.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("com.mg.alertspro.notificationlist", "");
	}

	/**
	 * Builds the expected notification line: the warnings label, the place, then the type label
	 * and the level label in parentheses, such as "<warnings> Berlin: <storm> (<level 4>)".
	 */
	private String alertText(String place, int type, int level) {
		return context.getString(R.string.warnings) + " " + place + ": " + context.getString(type) + " (" + context.getString(level) + ")";
	}

	@Test
	public void alertPushPostsItsNotificationAndTheNextOnesStack() throws Exception {
		// Both places must be among the default favourites, or favourite throws an AssertionError
		// naming the place.
		PushDelivery.pushesOn("Berlin");
		PushDelivery.pushesOn("London");
		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		Notification n = PushDelivery.posted();
		// The push's type "2" and level "10" are expected to appear as the storm and level-4
		// labels, and area UWZDE10115 as Berlin.
		String storm = alertText("Berlin", R.string.warntype_storm, R.string.warnlevel_4);
		assertEquals(storm, text(n));
		assertEquals(context.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		PushDelivery.deliver("areaID", "UWZUK09212", "type", "4", "level", "7");
		n = PushDelivery.posted();
		String rain = alertText("London", R.string.warntype_heavyrain, R.string.warnlevel_3);
		// The count covers every push since the list was last cleared, so the second push gives 2.
		assertEquals(2, n.number);
		// The lines run newest first: the London rain line, then the Berlin storm line.
		assertArrayEquals(new CharSequence[]{rain, storm}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		// The tap extra lists the area IDs oldest first, each one followed by a comma.
		assertEquals("UWZDE10115,UWZUK09212,", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("de.evveza.alert.message"));

		// dismissed: the list starts anew
		n.deleteIntent.send();
		// The delete intent's broadcast waits on the main looper; idling runs it before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", storedList());
		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		// After the clear, a repeated push counts 1 again instead of 3.
		assertEquals(1, PushDelivery.posted().number);
	}

	@Test
	public void anyPushGoesForegroundWithAPostableNotificationAndOneWithoutATypeKeepsItsArea() throws Exception {
		// A push without an area or type still makes the service post its foreground notification,
		// under id 1.
		PushDelivery.deliver("message_type", "deleted_messages");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification foreground = shadowOf(manager).getNotification(1);
		// The icon and the registered channel are both needed for Android to show a foreground
		// notification.
		assertNotNull(foreground.getSmallIcon());
		assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));

		PushDelivery.pushesOn("Berlin");
		// A push with an area but no type or level still posts notification 100, and its tap
		// carries that area.
		PushDelivery.deliver("areaID", "UWZDE10115");
		assertEquals("UWZDE10115,", shadowOf(PushDelivery.posted().contentIntent).getSavedIntent().getStringExtra("de.evveza.alert.message"));
	}

	@Test
	public void pushForAPlaceWithPushesOffIsDropped() throws Exception {
		// favourite stores the defaults without turning Berlin's push switch on, so neither a
		// notification nor a stored entry appears.
		PushDelivery.favourite("Berlin");
		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		assertNull(PushDelivery.posted());
		assertEquals("", storedList());
	}

	/**
	 * Encodes the UTF-8 bytes, so a non-ASCII text such as the ü in the subtitle survives the push
	 * extra.
	 */
	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void severeWeatherReportPushPostsItsNotificationAndATapOpensTheReport() throws Exception {
		// commit writes synchronously, so the value is in place before the service reads it during
		// delivery.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefs_showswr_push", true).commit();
		// The title and subtitle arrive base64-encoded; the notification text and the tap's TITLE
		// extra are expected decoded.
		PushDelivery.deliver("command", "warntext", "title", base64("Sturmflut"), "subTitle", base64("Schwere Sturmflut an der Küste"),
				"imageURL", "http://feed.weatherservice.example/swr.png");
		Notification n = PushDelivery.posted();
		assertEquals("Schwere Sturmflut an der Küste", text(n));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.mg.alertspro.swr_action", tap.getAction());
		assertEquals("Sturmflut", tap.getStringExtra("TITLE"));

		// setup runs the activity through create, start and resume with the tap as its launch
		// intent; the idle then runs the queued fragment transactions.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof WebViewFragment);
		// The shown fragment must carry the report body URL under the key that WebViewFragment
		// reads.
		assertEquals(AlertsProUrlBuilder.severeWeatherReportBody(), shown.getArguments().getString("alertspro.webfragment.url"));
		// A report push leaves no entry in the stored alert list.
		assertEquals("", storedList());
	}

	@Test
	public void tappingTheNotificationHighlightsAndRefetchesThePlace() throws Exception {
		final Location berlin = PushDelivery.pushesOn("Berlin");
		AppState.reset();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// Polls until the first load has finished: Berlin's cached warnings, its row on screen and
		// the last report all present.
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AlertsProApplication.cacheGet(berlin) != null && AppState.row(activity, "Berlin") != null
						&& SevereWeatherReportManager.getInstance().getLastSevereWeatherReport() != null;
			}
		});
		// This reference lets the later wait spot a refetch by object identity, since a new entry
		// is a different object.
		final WarningsFragment.WarningFragmentEntry before = AlertsProApplication.cacheGet(berlin);

		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		// The tap intent is handed to the running activity as a new intent instead of starting
		// another one.
		controller.newIntent(shadowOf(PushDelivery.posted().contentIntent).getSavedIntent());
		// Handling the tap clears the stored list straight away.
		assertEquals("", storedList());
		// Waits until Berlin's row has an animation running and the cache holds an entry other
		// than the first one.
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View row = AppState.row(activity, "Berlin");
				return row != null && row.getAnimation() != null && AlertsProApplication.cacheGet(berlin) != null
						&& AlertsProApplication.cacheGet(berlin) != before;
			}
		});
		// The refetched Berlin entry carries two warnings from the server's data.
		assertEquals(2, AlertsProApplication.cacheGet(berlin).getAllWarnings().size());
	}
}
