/*
 * Opens the warning details from the start list of a freshly started app and checks what they
 * show: a page per warning, the timeline graph, the weather button, sharing, the view for a place
 * without warnings, the tablet layout, and adding a place that is not a favourite. start() clears
 * state and polls through AppState.waitFor until the favourite's row exists and its warnings are
 * cached; tap() then clicks that row and waits for the details fragment with its weather filled
 * in. The details are found by tag, and the tag depends on MainActivity.isLargeDisplay. pages()
 * and rowsWithColour() inspect the result.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.model.AlertsProLocation;
import de.evveza.parser.WarningsForArea;
import de.evveza.ui.AlertsProPagerTabStrip;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The warning details, opened from the start screen against the stand-in server (started by
 * .ci/run): Berlin has a storm (level 3, began two hours ago) and a thunderstorm (level 2), Paris
 * none, Munich (no favourite) snowfall above 500 m.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WarningDetailsFragmentTest {

	/**
	 * The activity of the current test, set by start() and read by every helper.
	 */
	private MainActivity activity;

	/**
	 * Starts the app and waits for the favourite's row with its warnings.
	 */
	private void start(final String name) throws Exception {
		AppState.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls with a limit of 10 as AppState.waitFor counts it; a missing row is allowed while
		// the list is still loading, and the wait ends only once the cache holds warnings for the
		// row's location.
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View row = AppState.row(activity, name);
				return row != null && AlertsProApplication.cacheGet(((WarningsFragment.WarningFragmentEntry) rowItem(row)).getLocation()) != null;
			}
		}, 10);
		// leave out what the start opened (the first-start tutorial)
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Maps a row view back to its list item through its position; start() casts that item to
	 * WarningFragmentEntry.
	 */
	private Object rowItem(View row) {
		ListView list = (ListView) activity.findViewById(R.id.fraglist);
		return list.getItemAtPosition(list.getPositionForView(row));
	}

	/**
	 * A single pass over the main looper, unlike SettingsTest.idle, which makes five.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the favourite's row and waits for its details with the current weather.
	 */
	private WarningDetailsFragment tap(String name) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.fraglist);
		View row = AppState.row(activity, name);
		int position = list.getPositionForView(row);
		// Passes the row view, its position and its item id, as a real tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// On large displays the details open beside the list under "alertspro.fragment_2";
				// otherwise they replace it under "alertspro.fragment_1".
				Fragment f = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.isLargeDisplay ? "alertspro.fragment_2" : "alertspro.fragment_1");
				return f instanceof WarningDetailsFragment && f.getView() != null && text(f.getView(), R.id.alertspro_warndetails_weather).length() > 0;
			}
		}, 10);
		// Looked up again after the wait, because the lambda's lookup result is not kept.
		return (WarningDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.isLargeDisplay ? "alertspro.fragment_2" : "alertspro.fragment_1");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the views of the description pages that the pager created as child fragments, in
	 * the order of the child fragment manager's list, which the tests take as page order.
	 */
	private List<View> pages(WarningDetailsFragment details) {
		List<View> pages = new ArrayList<>();
		for (Fragment f : details.getChildFragmentManager().getFragments()) {
			if (f instanceof WarningDetailDescriptionPage) {
				pages.add(f.getView());
			}
		}
		return pages;
	}

	@Test
	public void favouriteWithWarningsShowsAPagePerWarningTheTimelineAndTheWeather() throws Exception {
		start("Berlin");
		WarningDetailsFragment details = tap("Berlin");
		View root = details.getView();

		ViewPager pager = (ViewPager) root.findViewById(R.id.alertspro_fragment_pager);
		// Two warnings give two adapter pages and two created page fragments.
		assertEquals(2, pager.getAdapter().getCount());
		List<View> pages = pages(details);
		assertEquals(2, pages.size());
		View storm = pages.get(0);
		assertEquals(activity.getString(R.string.warntype_storm), text(storm, R.id.warningDetailName));
		// The level view is visible on the storm page, while the thunderstorm page below hides it.
		assertEquals(View.VISIBLE, storm.findViewById(R.id.warningDetailLevel).getVisibility());
		// from the start to the end
		assertTrue(text(storm, R.id.warningDetailTime), text(storm, R.id.warningDetailTime).matches(".+ - .+"));
		assertEquals("Storm gusts of up to 90 km/h from the west.", text(storm, R.id.warningDetailText));
		assertEquals(View.GONE, storm.findViewById(R.id.warningDetailAltitude).getVisibility());
		assertEquals(activity.getString(R.string.warntype_thunderstorm), text(pages.get(1), R.id.warningDetailName));
		assertEquals(View.GONE, pages.get(1).findViewById(R.id.warningDetailLevel).getVisibility());
		AlertsProPagerTabStrip strip = (AlertsProPagerTabStrip) root.findViewById(R.id.alertspro_pagertabstrip);
		// The tab strip's indicator takes the level 3 colour, the storm's level.
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_3), strip.getTabIndicatorColor());

		// the issuing centre's logo opens its site
		ImageView centre = (ImageView) storm.findViewById(R.id.warningDetailIconCenter);
		assertNotNull(centre.getDrawable());
		// Clicking the logo starts a VIEW intent for the centre's site address.
		centre.performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.weatherservice.example", site.getDataString());

		// the current weather from the forecast feed
		Button weather = (Button) root.findViewById(R.id.alertspro_warndetails_weather);
		// The same number-and-sign pattern as in SettingsTest, here with Celsius, the unit when
		// nothing has been changed.
		assertTrue(weather.getText().toString(), weather.getText().toString().matches("-?\\d+\u00B0C"));
		// Index 0 of getCompoundDrawables is the left drawable, the weather icon.
		assertNotNull(weather.getCompoundDrawables()[0]);

		// the timeline: a bar row per warning type in its level colour, and the now-marker
		GraphView graph = (GraphView) ((android.view.ViewGroup) root.findViewById(R.id.alertspro_view_graph_container)).getChildAt(0);
		// Draws the graph into a bitmap of its own size so that pixel colours can be read; this
		// relies on the native graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		// Each level colour must show up in some pixel row, and no row may hold both, so the two
		// warning types are drawn as separate bars.
		Set<Integer> stormRows = rowsWithColour(bitmap, ContextCompat.getColor(activity, R.color.warning_level_3));
		Set<Integer> thunderstormRows = rowsWithColour(bitmap, ContextCompat.getColor(activity, R.color.warning_level_2));
		assertFalse(stormRows.isEmpty());
		assertFalse(thunderstormRows.isEmpty());
		for (Integer y : stormRows) {
			assertFalse(thunderstormRows.contains(y));
		}
		// The colour 0xFF1E88E5 must appear in more than half of the pixel rows, as a vertical
		// marker spanning most of the graph's height would give.
		assertTrue(rowsWithColour(bitmap, 0xFF1E88E5).size() > graph.getHeight() / 2);

		// Draws the whole window and writes it as a PNG for inspection; nothing asserts on the
		// file, and the target directory must exist or the stream throws FileNotFoundException.
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/details-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Returns the y of each row holding at least one pixel exactly equal to the colour; the break
	 * stops a row's scan at its first match, and blended edge pixels do not count.
	 */
	private static Set<Integer> rowsWithColour(Bitmap bitmap, int colour) {
		Set<Integer> rows = new HashSet<>();
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == colour) {
					rows.add(y);
					break;
				}
			}
		}
		return rows;
	}

	@Test
	public void shareSendsTheWarningToTheChosenApp() throws Exception {
		start("Berlin");
		// Registers two activities that accept plain-text SEND intents, so the chooser lists
		// exactly these two targets.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Post");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		for (ComponentName target : new ComponentName[] { mail, twitter }) {
			shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
		}
		WarningDetailsFragment details = tap("Berlin");

		// Calls the menu handler directly, which must report the item as handled.
		assertTrue(details.onOptionsItemSelected(new RoboMenuItem(R.id.alertspro_menuitem_warnings_share)));
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// The chooser's content view is the list of targets.
		ListView targets = (ListView) shadowOf(chooser).getView();
		assertEquals(2, targets.getAdapter().getCount());

		Intent sent;
		// Clicks both targets; each click starts a SEND intent addressed to its component.
		for (int i = 0; i < 2; i++) {
			targets.getAdapter().getView(i, null, targets).performClick();
		}
		Set<String> texts = new HashSet<>();
		// Reads every intent started on the application until the queue is empty.
		while ((sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			String text = sent.getStringExtra(Intent.EXTRA_TEXT);
			// Each text begins with the place name, a newline, the storm name and another newline,
			// and carries the app link.
			assertTrue(text, text.startsWith("Berlin\n" + activity.getString(R.string.warntype_storm) + "\n"));
			assertTrue(text.contains("http://link.example/app"));
			// the length-limited app gets the text without the description
			assertEquals(!sent.getComponent().equals(twitter), text.contains("Storm gusts of up to 90 km/h from the west."));
			texts.add(sent.getComponent().getPackageName());
		}
		// Two distinct package names show that each target received an intent.
		assertEquals(2, texts.size());
		// The chooser closes once a target has been chosen.
		assertFalse(chooser.isShowing());
	}

	@Test
	@Config(qualifiers = "w360dp-h1400dp")
	public void favouriteWithoutWarningsShowsTheNoWarningText() throws Exception {
		start("Paris");
		View root = tap("Paris").getView();
		// Without warnings, the no-alert texts are shown, the pager and the graph frame are gone,
		// and the share item is hidden.
		assertEquals(activity.getString(R.string.alertspro_location_no_alert), text(root, R.id.alertspro_pageradapter_test));
		assertEquals(activity.getString(R.string.alertspro_push_not_enabled_for_location), text(root, R.id.alertspro_pageradapter_header));
		assertEquals(View.GONE, root.findViewById(R.id.alertspro_fragment_pager).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.alertspro_graph_frame).getVisibility());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
		assertFalse(toolbar.getMenu().findItem(R.id.alertspro_menuitem_warnings_share).isVisible());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void onATabletTheDetailsOpenBesideTheList() throws Exception {
		start("Berlin");
		// The sw600dp landscape qualifiers make the app choose the large-display layout.
		assertTrue(MainActivity.isLargeDisplay);
		WarningDetailsFragment details = tap("Berlin");
		assertEquals(2, pages(details).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.right_fragment).getVisibility());
		// The list keeps the first tag while the details take the second.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alertspro.fragment_1") instanceof WarningsFragment);
	}

	@Test
	public void aPlaceThatIsNoFavouriteCanBeAddedFromItsDetails() throws Exception {
		start("Berlin");
		// A location outside the favourites; its last argument is the id that is later looked up
		// among the favourites.
		Location munich = new Location(10865, 6, 49, "Germany", 48.1374f, 11.5755f, "Munich", "Bavaria", "Europe/Berlin", 18225562);
		WarningsFragment.WarningFragmentEntry entry = new WarningsFragment.WarningFragmentEntry(munich, activity);
		// Loads the warnings for the area id directly, rather than through the start list.
		entry.setWarningSet(WarningsForArea.getWarnings("UWZDE80331", "en"));
		activity.openFragment(WarningDetailsFragment.newInstance(entry, false));
		idle();
		final WarningDetailsFragment details = (WarningDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("alertspro.fragment_1");
		// The snowfall page shows its altitude limit, which the Berlin storm page keeps gone.
		assertEquals("Above 500m", text(pages(details).get(0), R.id.warningDetailAltitude));
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
		assertTrue(toolbar.getMenu().findItem(R.id.alertspro_menuitem_warnings_addfav).isVisible());

		// The progress view shows at once after the add; the wait ends once the favourite is
		// stored and the progress is gone.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.alertspro_menuitem_warnings_addfav));
		assertEquals(View.VISIBLE, details.getView().findViewById(R.id.alertspro_warningsfragmentprogress).getVisibility());
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Settings.getInstance().getFavorites().find(18225562) != null && details.getView() != null
						&& details.getView().findViewById(R.id.alertspro_warningsfragmentprogress).getVisibility() == View.GONE;
			}
		}, 10);
		AlertsProLocation added = (AlertsProLocation) Settings.getInstance().getFavorites().find(18225562);
		// The new favourite keeps the area id of the entry, and the add item is hidden once it is
		// a favourite.
		assertEquals("UWZDE80331", added.getAreaId());
		assertFalse(toolbar.getMenu().findItem(R.id.alertspro_menuitem_warnings_addfav).isVisible());

		// the server now holds the area for this installation's token
		List<String> areas = AppState.registeredAreas(activity);
		// The most recently registered area must be the one just added.
		assertEquals("UWZDE80331", areas.get(areas.size() - 1));
	}
}
