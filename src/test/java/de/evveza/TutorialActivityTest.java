/*
 * Walks the first-start tutorial in Robolectric. SettingsTest.start launches MainActivity, and the
 * TutorialActivity intent it queued is picked out and run in its own controller. Each page is
 * reached by clicking the skip button and then draining the main looper. The checkbox choices are
 * read back through static accessors of PreferenceFragment and PushSettingsFragment, both while
 * the tutorial runs and after it is destroyed, so the test checks that they last beyond the
 * activity. Writing "appCount" as 1 before the start makes MainActivity launch no tutorial.
 */
package de.evveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.PushSettingsFragment;
import de.evveza.ui.fragments.SettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The tutorial of the first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TutorialActivityTest {

	/**
	 * Pops intents from the activity's queue of started activities until one targets the given
	 * class, and returns null once the queue is empty. Intents for other classes are consumed and
	 * lost, so a second call on the same MainActivity sees only starts queued after the first
	 * call.
	 */
	private static Intent started(MainActivity main, Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Runs every task posted to the main looper, so page changes and fragment transactions have
	 * finished before the next findViewById.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartShowsTheTutorialWhoseChoicesAreStoredAndWhoseSearchOpensTheSearch() throws InterruptedException {
		MainActivity main = SettingsTest.start();
		Intent intent = started(main, TutorialActivity.class);
		assertNotNull(intent);

		// setup() drives the activity through create, start, resume and visible, so its views can
		// be looked up straight away.
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
		TutorialActivity tutorial = controller.get();
		idle();
		assertEquals("3", ((TextView) tutorial.findViewById(R.id.tutorial_indicator_total)).getText().toString());
		// Auto location begins off, so the true read after the checkbox click can only come from
		// that click.
		assertTrue(!PreferenceFragment.wantAutoLocation(tutorial));

		// second page: the own position, with the permission granted
		tutorial.findViewById(R.id.tutorial_btn_skip).performClick();
		idle();
		// The coarse location permission is granted before the checkbox is clicked, which the
		// assertion right after the click relies on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		((CheckBox) tutorial.findViewById(R.id.cb_enable_autolocation)).performClick();
		assertTrue(PreferenceFragment.wantAutoLocation(tutorial));

		// third page: push for new favourites, and the search
		tutorial.findViewById(R.id.tutorial_btn_skip).performClick();
		idle();
		// After two skips the current indicator matches the total of 3, so this is the last page
		// in the default locale.
		assertEquals("3", ((TextView) tutorial.findViewById(R.id.tutorial_indicator_current)).getText().toString());
		CheckBox push = (CheckBox) tutorial.findViewById(R.id.cb_receive_push);
		assertTrue(!push.isChecked());
		push.performClick();
		assertTrue(PushSettingsFragment.isPushNotificationDefaultEnabled(tutorial));
		((EditText) tutorial.findViewById(R.id.tutorial_edittext_search)).setText("Berlin");
		tutorial.findViewById(R.id.tutorial_btn_search).performClick();
		// The search is started from the tutorial itself, so its intent is read from the
		// tutorial's queue and not from the main activity's.
		Intent search = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(SearchByNameActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Berlin", search.getStringExtra("com.mg.alerstpro.SearchByNameActivity.search.text"));
		assertEquals("TutorialActivity", search.getStringExtra("com.mg.alerstpro.SearchByNameActivity.come.from"));

		tutorial.findViewById(R.id.tutorial_btn_finished).performClick();
		// The activity is destroyed before the stores are read again, so the two later assertions
		// check persisted values and not view state.
		controller.pause().stop().destroy();
		assertTrue(PreferenceFragment.wantAutoLocation(tutorial));
		assertTrue(PushSettingsFragment.isPushNotificationDefaultEnabled(tutorial));
	}

	@Test
	@Config(qualifiers = "de-rDE-w360dp-h1400dp")
	public void choicesMadeBeforeARotationAreKeptWhenTheTutorialCloses() {
		// Built without an intent, so the tutorial runs without MainActivity having queued it.
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		idle();
		controller.get().findViewById(R.id.tutorial_btn_skip).performClick();
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		((CheckBox) controller.get().findViewById(R.id.cb_enable_autolocation)).performClick();
		// push for new favourites left off, the severe weather report's push turned off, then the
		// device is turned on the last page
		controller.get().findViewById(R.id.tutorial_btn_skip).performClick();
		idle();
		// In this German locale a third skip is still possible, and it reaches the page that holds
		// the severe weather push checkbox.
		controller.get().findViewById(R.id.tutorial_btn_skip).performClick();
		idle();
		((CheckBox) controller.get().findViewById(R.id.cb_receive_swr_push)).performClick();
		// recreate() saves the instance state and replaces the activity, so views are looked up
		// again through controller.get() and not through an old reference.
		controller.recreate();
		idle();
		TutorialActivity tutorial = controller.get();
		// The indicator still reads 4 after the recreate, so the page position survives the
		// rotation.
		assertEquals("4", ((TextView) tutorial.findViewById(R.id.tutorial_indicator_current)).getText().toString());

		tutorial.findViewById(R.id.tutorial_btn_finished).performClick();
		controller.pause().stop().destroy();
		assertTrue(PreferenceFragment.wantAutoLocation(tutorial));
		// The push for new favourites was never clicked, so it stays off. The severe weather push
		// was clicked once, which turns it off.
		assertTrue(!PushSettingsFragment.isPushNotificationDefaultEnabled(tutorial));
		assertTrue(!PreferenceFragment.swrPushEnabled(tutorial));
	}

	@Test
	public void laterStartsShowNoTutorial() throws InterruptedException {
		// commit() writes synchronously, so the count is in place before MainActivity reads its
		// preferences on start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("appCount", 1).commit();
		MainActivity main = SettingsTest.start();
		assertNull(started(main, TutorialActivity.class));
	}
}
