/*
 * Drives the settings screen of a freshly started app through Robolectric. start() clears the
 * shared app state, builds MainActivity and polls until the favourites are cached and a severe
 * weather report has loaded. drawer() then taps a navigation entry and waits for its fragment to
 * reach the container, and tap() clicks a preference row by key. waitFor() is the common loop: it
 * alternates short sleeps with draining the main looper, because loading runs elsewhere and posts
 * its results back there. WebViewFragmentTest reuses these static helpers, and shown() and
 * drawer() are only meaningful after start() has returned an activity.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.alertspro.PushDelivery;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.SevereWeatherReportManager;
import de.evveza.ui.adapters.DrawerAdapter;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen and the legends, opened from the drawer of the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest {

	/**
	 * Set by openSettings(); the later steps of each test read it and expect openSettings() to
	 * have run first.
	 */
	private MainActivity activity;

	/**
	 * Drains the main looper five times in a row, so that tasks posted by tasks of an earlier pass
	 * also run; a single pass would leave those queued.
	 */
	static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Starts the app from the state of a new process and lets it load the warnings of its favourites.
	 */
	public static MainActivity start() throws InterruptedException {
		// Clears what an earlier test left in shared state, so every test begins as in a new
		// process.
		AppState.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Ready only when exactly six favourites are cached and a report has arrived; any other
		// count makes waitFor time out.
		waitFor(() -> AppState.cachedFavourites() == 6 && SevereWeatherReportManager.getInstance().getLastSevereWeatherReport() != null);
		return activity;
	}

	/**
	 * Taps the drawer entry with the given title and waits until its screen is shown.
	 */
	static void drawer(MainActivity activity, String title) throws InterruptedException {
		// Items that are not DrawerSet entries are skipped, and the first entry whose title equals
		// the given one is clicked.
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		ListAdapter adapter = drawer.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DrawerAdapter.DrawerSet && title.equals(((DrawerAdapter.DrawerSet) item).getTitle())) {
				// The entry's fragment is read before the click, so the wait can compare it by
				// identity with what the container then shows.
				Fragment screen = ((DrawerAdapter.DrawerSet) item).getFragment();
				drawer.performItemClick(null, i, i);
				waitFor(() -> shown(activity) == screen);
				return;
			}
		}
		// Reached only when no entry matched, so the failure names the missing title.
		throw new AssertionError("no drawer entry " + title);
	}

	/**
	 * Polls at most 400 times with 50 ms sleeps, about 20 seconds, idling the looper after each
	 * sleep; the final assert evaluates the condition once more, so a condition met on the last
	 * pass still succeeds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int wait = 0; wait < 400 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The fragment currently placed in R.id.container, or null while none is.
	 */
	static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * The instanceof assert fails the test with a clear message before the cast below could throw.
	 */
	private PreferenceFragment openSettings() throws InterruptedException {
		activity = start();
		drawer(activity, activity.getString(R.string.settings));
		assertTrue(shown(activity) instanceof PreferenceFragment);
		return (PreferenceFragment) shown(activity);
	}

	/**
	 * Taps the row of the preference in the settings list.
	 */
	static void tap(PreferenceFragmentSupport f, String key) {
		// Same search as drawer(), but rows are matched by preference key; idle() afterwards lets
		// the dialog or screen change opened by the click settle before the caller checks it.
		ListView list = f.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void temperatureUnitChangesTheTemperaturesShown() throws InterruptedException {
		PreferenceFragment f = openSettings();
		Preference unit = f.findPreference("temperaturePref");
		// Celsius is the summary before any change is made.
		assertEquals("\u00B0C", unit.getSummary());

		tap(f, "temperaturePref");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Chooses the second entry of the unit dialog, which the next summary check shows to be
		// Fahrenheit.
		dialog.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("\u00B0F", unit.getSummary());

		// leaving the screen hands the unit on to the app
		activity.onBackPressed();
		idle();
		// Read only after leaving the screen, so this checks the hand-over rather than the dialog
		// alone.
		assertEquals(2, Settings.getInstance().getTemperatureUnit());

		// the current weather of a favourite
		ListView list = (ListView) activity.findViewById(R.id.fraglist);
		// Waits for at least three rows, then opens the third, passing its child view and item id
		// as a real tap would.
		waitFor(() -> list.getChildCount() > 2);
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		// The details count as loaded only once the weather text is non-empty, because it fills in
		// after the fragment's view exists.
		waitFor(() -> shown(activity) instanceof WarningDetailsFragment && shown(activity).getView() != null
				&& ((TextView) shown(activity).getView().findViewById(R.id.alertspro_warndetails_weather)).length() > 0);
		String weather = ((TextView) shown(activity).getView().findViewById(R.id.alertspro_warndetails_weather)).getText().toString();
		// Accepts a whole number, optionally negative, followed by the Fahrenheit sign, such as
		// "-3°F"; the text is the assert message so a mismatch shows it.
		assertTrue(weather, weather.matches("-?\\d+\u00B0F"));
	}

	@Test
	public void legendsListTheLevelsAndTheSymbols() throws InterruptedException {
		PreferenceFragment f = openSettings();
		tap(f, "warn_colors");
		assertTrue(shown(activity) instanceof WarnLevelInfoFragment);
		ListView levels = (ListView) activity.findViewById(R.id.info_warn_level_list_view);
		// the first level (invalid) has no name; the six named ones follow with their colours
		View level4 = levels.getAdapter().getView(4, null, levels);
		assertEquals(activity.getString(R.string.warnlevel_4), ((TextView) level4.findViewById(R.id.textview)).getText().toString());
		assertEquals(activity.getResources().getColor(R.color.warning_level_4),
				((android.graphics.drawable.ColorDrawable) level4.findViewById(R.id.vMainColorLeft).getBackground()).getColor());
		// Seven rows: the unnamed level plus the six named ones.
		assertEquals(7, levels.getAdapter().getCount());

		// Back returns to the settings screen, which is then taken fresh from the container for
		// the next tap.
		activity.onBackPressed();
		idle();
		tap((PreferenceFragment) shown(activity), "warn_symbols");
		assertTrue(shown(activity) instanceof WarnSymbolInfoFragment);
		ListView symbols = (ListView) activity.findViewById(R.id.warningList);
		// Position 1 of the symbol list must be the storm entry, with its name and a non-null
		// icon.
		View storm = symbols.getAdapter().getView(1, null, symbols);
		assertEquals(activity.getString(R.string.warntype_storm), ((TextView) storm.findViewById(R.id.warningName)).getText().toString());
		assertNotNull(((android.widget.ImageView) storm.findViewById(R.id.warnIcon)).getDrawable());
	}

	@Test
	public void toneAndVibrationChosenInTheSettingsAreThoseOfTheNextPushsNotification() throws Exception {
		PreferenceFragment f = openSettings();
		tap(f, "warn_tone");
		ShadowActivity.IntentForResult picker;
		// Skips activities started earlier, during startup, until the ringtone picker's request is
		// reached.
		do {
			picker = shadowOf(activity).getNextStartedActivityForResult();
		} while (!RingtoneManager.ACTION_RINGTONE_PICKER.equals(picker.intent.getAction()));
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Returns the chosen tone as the picker's result, so the fragment's result handling stores
		// it.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// One tap toggles the vibration checkbox; the missing vibration pattern below shows it
		// ends up off.
		tap(f, "warn_vibration");

		// Switches pushes on for Berlin and delivers a push given as key-value pairs for its area.
		PushDelivery.pushesOn("Berlin");
		PushDelivery.deliver("areaID", "UWZDE10115", "type", "2", "level", "10");
		Notification n = PushDelivery.posted();
		// The notification carries the picked tone itself, not the default sound flag, and no
		// vibration pattern.
		assertEquals(tone, n.sound);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertNull(n.vibrate);
	}

	@Test
	public void severeWeatherPushIsOnUntilSwitchedOff() throws InterruptedException {
		// nothing stored yet: the pushes are on, as the screen then shows them
		assertTrue(PreferenceFragment.swrPushEnabled(RuntimeEnvironment.getApplication()));
		PreferenceFragment f = openSettings();
		CheckBoxPreference push = (CheckBoxPreference) f.findPreference("prefs_showswr_push");
		assertTrue(push.isChecked());

		// One tap on the checked box switches the pushes off, which swrPushEnabled must then
		// report.
		tap(f, "prefs_showswr_push");
		assertTrue(!PreferenceFragment.swrPushEnabled(activity));
	}

	@Test
	public void nonPremiumUserSwitchingTheReportOffIsSentToTheBuyScreen() throws InterruptedException {
		PreferenceFragment f = openSettings();
		tap(f, "prefs_showswr");
		// Walks through the started activities until the buy screen is found; null if none was
		// started, which the next assert catches.
		Intent buy = shadowOf(activity).getNextStartedActivity();
		while (buy != null && !buy.getComponent().getClassName().equals("de.evveza.BuySubscriptionActivity")) {
			buy = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(buy);
		// String.valueOf turns a missing extra into "null", so a missing extra fails the
		// comparison instead of throwing.
		assertEquals("EnableDisableSevereWeatherReport", String.valueOf(buy.getSerializableExtra("alertspro.key_pf")));
		// the report stays on
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefs_showswr", false));
		assertTrue(((CheckBoxPreference) f.findPreference("prefs_showswr")).isChecked());
	}

	@Test
	public void systemSectionSwitchesAnalyticsOff() throws InterruptedException {
		PreferenceFragment f = openSettings();
		// Here the row key is the category title text, and tapping that row opens the section as a
		// fragment of its own.
		tap(f, activity.getString(R.string.preferences_category_general_system_handling));
		assertTrue(shown(activity) instanceof PreferenceSystemSectionFragment);
		tap((PreferenceSystemSectionFragment) shown(activity), activity.getString(R.string.pref_option_send_analytics));
		// the key that the analytics read
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.unableAnalytics), false));
		// Switching analytics also shows a dialog whose message is the restart text.
		assertEquals(activity.getString(R.string.txt_restart_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
