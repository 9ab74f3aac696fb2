/*
 * Starts MainActivity under Robolectric against the test server and checks the start screen. This
 * covers the favourites' rows with their highest warning, push registration, row reuse, the
 * drawer, pull to refresh, recreation, the warning cache file and the two-pane layout. Every test
 * begins with start(), which resets the static app state and waits until warnings and the severe
 * weather report have loaded. controller and activity are shared between start() and the test that
 * calls it.
 */
package de.evveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.model.WeatherLastObservation;

import de.evveza.model.AlertsProLocation;
import de.evveza.ui.adapters.DrawerAdapter;
import de.evveza.ui.adapters.WarningsFragmentAdapter;
import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.WarningsFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start screen against the stand-in server (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainActivityTest {

	/**
	 * Kept so that tests can recreate the activity or drive it through its lifecycle; activity is
	 * re-read from it after a recreate.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void start() throws Exception {
		// Clears static state left by earlier tests before the activity is built, so the wait
		// below counts only this start's results.
		AppState.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Six cached favourites out of seven, matching the six area favourites counted in
				// the registration test. The ten settle passes let the rows' last posted updates
				// draw.
				return AppState.cachedFavourites() == 6 && SevereWeatherReportManager.getInstance().getLastSevereWeatherReport() != null
						&& AppState.row(activity, "Berlin") != null && AppState.row(activity, "Paris") != null;
			}
		}, 10);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.fraglist);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The left indicator's background is read as a ColorDrawable; any other drawable type would
	 * throw ClassCastException here.
	 */
	private static int colour(View row) {
		return ((ColorDrawable) row.findViewById(R.id.warnColorIndicatorLeft).getBackground()).getColor();
	}

	@Test
	public void startShowsFavouritesWithTheirHighestWarnings() throws Exception {
		start();
		Favorites favs = Settings.getInstance().getFavorites();
		// Seven favourites, of which six carry an area id, as the registration test checks.
		assertEquals(7, favs.size());
		// Berlin: storm (level 3) outranks the thunderstorm (level 2)
		View berlin = AppState.row(activity, "Berlin");
		assertEquals(activity.getString(R.string.warntype_storm), text(berlin, R.id.entryRowWarningType));
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_3), colour(berlin));
		assertTrue(text(berlin, R.id.entryRowTime).startsWith(activity.getString(R.string.endsAt)));
		// Berlin has two warnings, the same count the cache test reads back for Berlin.
		assertEquals("2", text(berlin, R.id.entryRowCount));
		// New York: thunderstorm (level 4) starts in an hour
		View newYork = AppState.row(activity, "New York");
		assertEquals(activity.getString(R.string.warntype_thunderstorm), text(newYork, R.id.entryRowWarningType));
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_4), colour(newYork));
		assertTrue(text(newYork, R.id.entryRowTime).startsWith(activity.getString(R.string.beginsAt)));

		// the severe weather report card heads the list
		assertEquals(1, list().getHeaderViewsCount());
		TextView title = (TextView) activity.findViewById(R.id.listheader_title);
		assertEquals(SevereWeatherReportManager.getInstance().getLastSevereWeatherReport().getTitle(), title.getText().toString());
		assertTrue(title.getText().length() > 0);

		TextView footer = (TextView) activity.findViewById(R.id.footer);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// The footer prefix is a literal English string, not a resource.
		assertTrue(footer.getText().toString().startsWith("Last update: "));
	}

	@Test
	public void startRegistersThePushTokenWithThePresetPlacesAreas() throws Exception {
		start();
		final List<String> areas = new ArrayList<>();
		Favorites favs = Settings.getInstance().getFavorites();
		for (int i = 0; i < favs.size(); i++) {
			if (favs.get(i) instanceof AlertsProLocation) {
				areas.add(((AlertsProLocation) favs.get(i)).getAreaId());
			}
		}
		assertEquals(6, areas.size());
		// Registration runs asynchronously, so the test polls the server until it lists the
		// token's areas in the favourites' order.
		AppState.waitFor(() -> areas.equals(AppState.registeredAreas(activity)));
	}

	@Test
	public void areaWithoutWarningsShowsItsNoWarningRow() throws Exception {
		start();
		View paris = AppState.row(activity, "Paris");
		assertEquals(activity.getString(R.string.warntype_nowarning), text(paris, R.id.entryRowTime));
		assertEquals(View.INVISIBLE, paris.findViewById(R.id.entryRowWarningType).getVisibility());
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_invalid), colour(paris));
	}

	@Test
	public void fetchResultsReachOnlyTheRowOfTheirPlace() throws Exception {
		start();
		// Because of the header card, the list's adapter wraps the fragment's adapter; positions
		// used below are in the wrapped adapter and exclude the header.
		WarningsFragmentAdapter adapter = (WarningsFragmentAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
		int berlin = -1;
		int paris = -1;
		// If a place is missing, its index stays -1, which makes the later getItem call fail.
		for (int i = 0; i < adapter.getCount(); i++) {
			String name = ((WarningsFragment.WarningFragmentEntry) adapter.getItem(i)).getLocation().getName();
			berlin = "Berlin".equals(name) ? i : berlin;
			paris = "Paris".equals(name) ? i : paris;
		}
		// a row fetches Berlin's warnings and is scrolled over to Paris before they arrive
		final Location berlinPlace = ((WarningsFragment.WarningFragmentEntry) adapter.getItem(berlin)).getLocation();
		// Removing Berlin from the cache makes its getView start a fetch for it.
		AlertsProApplication.removeFromCache(berlinPlace);
		View row = adapter.getView(berlin, null, list());
		// Passing Berlin's row back as convertView rebinds it to Paris before Berlin's result
		// arrives. The assertions then show the late result is not written into the row that now
		// shows Paris.
		adapter.getView(paris, row, list());
		AppState.waitFor(() -> AlertsProApplication.cacheGet(berlinPlace) != null, 2);
		assertEquals("Paris", text(row, R.id.entryRowLocation));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.entryRowWarningType).getVisibility());
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_invalid), colour(row));

		// a forecast whose last observation has no numeric symbol
		Forecast forecast = new Forecast();
		WeatherLastObservation obs = new WeatherLastObservation();
		obs.setSymbol("");
		forecast.setLastObservation(obs);
		forecast.setLocation(((WarningsFragment.WarningFragmentEntry) adapter.getItem(paris)).getLocation());
		forecast.setData(row.getTag());
		adapter.update(null, forecast);
		// Runs the UI work that update posts before the row is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.warntype_nowarning), text(row, R.id.entryRowTime));
	}

	@Test
	public void rowWithoutDataShowsTheInvalidLevelColour() throws Exception {
		start();
		// the own position has no fix here, so its row has no data
		View own = list().getChildAt(list().getHeaderViewsCount());
		assertEquals(activity.getString(R.string.noInternet), text(own, R.id.entryRowWarningType));
		assertEquals(ContextCompat.getColor(activity, R.color.warning_level_invalid), colour(own));
	}

	/**
	 * Runs the frames of an animation; the drawer slides only while it is drawn.
	 */
	private void animate() {
		// Drawing into a bitmap the size of the decor view makes the drawer animate. The 40 frames
		// of 20 ms give 800 ms of animation.
		View screen = activity.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			screen.draw(canvas);
		}
	}

	@Test
	public void drawerOpensWithItsEntries() throws Exception {
		start();
		// The home item toggles the drawer.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		animate();
		View drawer = activity.findViewById(R.id.navigation_drawer);
		assertTrue(((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));

		ListAdapter adapter = ((ListView) drawer).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DrawerAdapter.DrawerSet) {
				titles.add(((DrawerAdapter.DrawerSet) item).getTitle());
			}
		}
		assertTrue(titles.toString(), titles.contains(activity.getString(R.string.warningmaps)));
		assertTrue(titles.contains(activity.getString(R.string.maps)));
		assertTrue(titles.contains("TalneLio"));
		assertTrue(titles.contains(activity.getString(R.string.settings)));
		assertTrue(titles.contains(activity.getString(R.string.imprint)));

		// an app of ours that is not installed: its store page opens
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		ListView list = (ListView) drawer;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof DrawerAdapter.DrawerSet && "MeteoEarth".equals(((DrawerAdapter.DrawerSet) item).getTitle())) {
				// This entry's app is not installed, so the click should open its store page.
				list.performItemClick(null, i, i);
			}
		}
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.mg.meteoearth", store.getDataString());

		// Back closes the drawer and stays on the list
		activity.onBackPressed();
		animate();
		assertTrue(!((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
		assertTrue(!activity.isFinishing());

		// a tapped entry's screen is put in place while the tap is handled, not later from a thread
		// of its own that may find the activity stopped or gone
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof DrawerAdapter.DrawerSet && activity.getString(R.string.settings).equals(((DrawerAdapter.DrawerSet) item).getTitle())) {
				list.performItemClick(null, i, i);
			}
		}
		// Applies the fragment transaction that the tap committed, so the container can be checked
		// right away.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PreferenceFragment);
	}

	@Test
	public void pullToRefreshFetchesAgain() throws Exception {
		start();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.list_swipe_container);
		// The listener is read by reflection and called directly, as a swipe would;
		// setRefreshing(true) first puts the spinner in its swiping state.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The refresh empties the cache synchronously before fetching again.
		assertEquals(0, AlertsProApplication.cacheSize());
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppState.cachedFavourites() == 6;
			}
		}, 10);
		// the spinner stops a second after the last row
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(!swipe.isRefreshing());
		assertEquals(activity.getString(R.string.warntype_storm), text(AppState.row(activity, "Berlin"), R.id.entryRowWarningType));
	}

	@Test
	public void aRecreatedListLeavesOnlyItsOwnListenerWithTheReportManager() throws Exception {
		start();
		// recreate destroys the activity and builds a new one; its list registers a listener with
		// the report manager again.
		controller.recreate();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list().isShown());
		Field listeners = SevereWeatherReportManager.class.getDeclaredField("mListeners");
		listeners.setAccessible(true);
		// Exactly one listener: the destroyed list's listener is gone.
		assertEquals(1, ((List<?>) listeners.get(SevereWeatherReportManager.getInstance())).size());
	}

	@Test
	public void warningCacheWrittenOnFinishIsReadBackOnTheNextStart() throws Exception {
		start();
		activity.finish();
		// Finishing and destroying writes the cache to cache.txt in the files directory and
		// empties the cache in memory.
		controller.pause().stop().destroy();
		assertTrue(new File(activity.getFilesDir(), "cache.txt").exists());
		assertEquals(0, AlertsProApplication.cacheSize());

		// the next start of the app
		((AlertsProApplication) activity.getApplication()).onCreate();
		Location berlin = Settings.getInstance().getFavorites().get(1);
		assertEquals("Berlin", berlin.getName());
		WarningsFragment.WarningFragmentEntry cached = AlertsProApplication.cacheGet(berlin);
		assertNotNull(cached);
		assertEquals(2, cached.getAllWarnings().size());
		assertEquals(6, AlertsProApplication.cacheSize());
	}

	@Test
	public void drawerEntryOpensItsScreenAndBackReturnsToTheList() throws Exception {
		start();
		final ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		int settings = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerAdapter.DrawerSet && activity.getString(R.string.settings).equals(((DrawerAdapter.DrawerSet) item).getTitle())) {
				settings = i;
			}
		}
		// Done twice, to show that the same entry can be opened again after Back.
		for (int round = 0; round < 2; round++) {
			drawer.performItemClick(null, settings, settings);
			AppState.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The settings screen adds a second back-stack entry on top of the list's one.
					return activity.getSupportFragmentManager().getBackStackEntryCount() == 2;
				}
			}, 10);
			assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle());
			assertNull(activity.findViewById(R.id.fraglist));

			// Back returns to the list, where the same entry can be chosen again
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
			assertTrue(activity.findViewById(R.id.fraglist).isShown());
		}
		// With only the list's entry left, Back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void largeDisplayShowsTheListBesideTheSecondPane() throws Exception {
		start();
		assertTrue(MainActivity.isLargeDisplay);
		View left = activity.findViewById(R.id.left_fragment);
		View right = activity.findViewById(R.id.right_fragment);
		assertNotNull(left.findViewById(R.id.fraglist));
		// The right pane starts with an EmptyFragment and is visible.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_fragment) instanceof de.evveza.ui.fragments.EmptyFragment);
		assertEquals(View.VISIBLE, right.getVisibility());
		// This call hides the right pane.
		activity.forceHideSecondaryFragmentOnLargeDisplay();
		assertEquals(View.GONE, right.getVisibility());
	}
}
