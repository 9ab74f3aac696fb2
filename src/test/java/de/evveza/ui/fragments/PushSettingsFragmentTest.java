/*
 * Tests the push settings screen for the Berlin favourite and the level line used by its dialogs.
 * open() starts MainActivity through SettingsTest's helpers, takes favourite index 1, checks that
 * it is Berlin and opens PushSettingsFragment for it. The first test switches push on and off and
 * checks through PushSettingsFragment.pushOn, then taps a list row as a free user and expects the
 * buy screen with the storm level unchanged. The second test builds a SelectionLine in a plain
 * Activity and counts its toggles with the recursive count helper.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.Warning;
import de.evveza.ui.SelectionLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The push settings of a favourite place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PushSettingsFragmentTest {

	private MainActivity activity;
	private Location berlin;

	private void open() throws InterruptedException {
		activity = SettingsTest.start();
		berlin = Settings.getInstance().getFavorites().get(1);
		assertEquals("Berlin", berlin.getName());
		activity.openFragment(PushSettingsFragment.newInstance(berlin));
		SettingsTest.idle();
	}

	/**
	 * Counts views of the given type anywhere below group; a view that matches is counted once and
	 * its children are not searched.
	 */
	private static int count(ViewGroup group, Class<?> type) {
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			n += type.isInstance(group.getChildAt(i)) ? 1
					: group.getChildAt(i) instanceof ViewGroup ? count((ViewGroup) group.getChildAt(i), type) : 0;
		}
		return n;
	}

	@Test
	public void pushSwitchesOnAndOffAndNonPremiumRowsOpenTheBuyScreen() throws InterruptedException {
		open();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle_button_push);
		assertTrue(!toggle.isChecked());
		toggle.performClick();
		assertTrue(PushSettingsFragment.pushOn(activity, berlin));
		toggle.performClick();
		assertTrue(!PushSettingsFragment.pushOn(activity, berlin));

		ListView list = (ListView) activity.findViewById(R.id.list_view_push_setting);
		// The row at position 1 is a non-premium setting for a free user, so it leads to the buy
		// screen.
		list.performItemClick(null, 1, 1);
		Intent buy = shadowOf(activity).getNextStartedActivity();
		// Other activities may have been started before, so the queue is read until the buy screen
		// comes up.
		while (!buy.getComponent().getClassName().equals("de.evveza.BuySubscriptionActivity")) {
			buy = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("PushSettings", String.valueOf(buy.getSerializableExtra("alertspro.key_pf")));
		// The storm level keeps its WARN_LEVEL_2, so the refused row changed nothing.
		assertEquals(Warning.WarnLevel.WARN_LEVEL_2, PushSettingsFragment.getPushSetting(activity, Warning.WarnType.STORM, berlin));
	}

	@Test
	public void theLevelDialogsLineHasOneToggleALevelAndKeepsTheLowestChosen() {
		// the line that the level dialog of a premium user's storm row shows
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SelectionLine line = new SelectionLine(a, Warning.WarnLevel.WARN_LEVEL_2, Warning.WarnType.STORM);
		// One ToggleButton for each level.
		assertEquals(6, count(line, ToggleButton.class));
		line.findViewById(R.id.level_severe).performClick();
		// After the severe toggle is clicked, the lowest chosen level becomes WARN_LEVEL_4.
		assertEquals(Warning.WarnLevel.WARN_LEVEL_4, line.getLowestSelection());
	}
}
