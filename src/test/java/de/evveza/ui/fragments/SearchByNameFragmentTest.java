/*
 * Tests the favourites screen SearchByNameFragment: searching places with paging, adding,
 * deleting, reordering, locating and opening the location map, plus SearchByNameActivity on its
 * own. startAndOpenSearch() resets AppState, waits for six cached favourites, opens the screen
 * from the toolbar menu and waits for its search item. rows(), flat() and row() read the
 * fragment's ExpandableListView by group and child, type() enters a query and advances the looper
 * past the typing delay, and search() then waits for the expected first result. stored() reads the
 * favourites back from AndroidFavoriteStorage, and AppState.registeredAreas() gives the areas
 * registered for warnings, so the tests check list, storage and registration together.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AndroidFavoriteStorage;
import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.SearchByNameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The favourites screen, opened from the start screen's menu, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SearchByNameFragmentTest {

	/**
	 * Kept so the restart test can destroy the activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void startAndOpenSearch() throws Exception {
		AppState.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppState.cachedFavourites() == 6;
			}
		}, 5);
		menu().performIdentifierAction(R.id.menu_item_search, 0);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The search item is also awaited, because type() looks it up in the same menu.
				return screen() instanceof SearchByNameFragment && menu().findItem(R.id.menu_action_search) != null;
			}
		}, 5);
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
	}

	private Fragment screen() {
		// The screen now shown, found by the tag the activity gives its current fragment.
		return activity.getSupportFragmentManager().findFragmentByTag("alertspro.fragment_1");
	}

	private ExpandableListView list() {
		// The cast fails if another screen is shown, so callers use it only while the favourites
		// screen is up.
		return ((SearchByNameFragment) screen()).getExpandableListView();
	}

	/**
	 * The texts of a group's rows: place names and paging rows.
	 */
	private static List<String> rows(ExpandableListView list, int group) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> ret = new ArrayList<>();
		// The group bound check returns an empty list for a group that does not exist yet, for
		// example group 1 before a search.
		for (int at = 0; group < adapter.getGroupCount() && at < adapter.getChildrenCount(group); at++) {
			Object o = adapter.getChild(group, at);
			// Children are Location objects or the plain strings of the next and previous paging
			// rows.
			ret.add(o instanceof Location ? ((Location) o).getName() : (String) o);
		}
		return ret;
	}

	private int flat(int group, int child) {
		// Converts (group, child) to the position in the flattened list, which counts group
		// headers as rows.
		return list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
	}

	private View row(int group, int child) {
		// getChildAt indexes only drawn rows, so the first visible position is subtracted; an
		// off-screen row gives null.
		return list().getChildAt(flat(group, child) - list().getFirstVisiblePosition());
	}

	private static void type(Menu menu, String text) {
		MenuItem item = menu.findItem(R.id.menu_action_search);
		// The action view must be expanded before its SearchView accepts a query.
		item.expandActionView();
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(text, false);
		// the search starts after a second without typing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private void search(String text, final String first) throws Exception {
		type(menu(), text);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> found = rows(list(), 0);
				// More than one group means results came in next to the favourites group, and the
				// first row must match to know it is this query's result.
				return list().getExpandableListAdapter().getGroupCount() > 1 && !found.isEmpty() && found.get(0).equals(first);
			}
		}, 5);
	}

	/**
	 * Keeps the favourites' order, so lists of names can be compared for reordering.
	 */
	private static List<String> names(Favorites favs) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < favs.size(); i++) {
			ret.add(favs.get(i).getName());
		}
		return ret;
	}

	/**
	 * The favourites kept in storage, without the own position.
	 */
	private List<String> stored() {
		Favorites favs = new Favorites();
		new AndroidFavoriteStorage(activity).load(favs, false);
		return names(favs);
	}

	@Test
	public void searchShowsTheServersPlacesPageByPageAndShortQueriesSendNothing() throws Exception {
		startAndOpenSearch();
		// Every SearchFeed the proxy reports is collected, so the test can see whether a request
		// went out.
		final List<Object> feeds = new ArrayList<>();
		FeedProxy.getInstance(new AlertsProUrlBuilder(activity)).setObserver(new Observer() {
			@Override
			public void update(Observable o, Object data) {
				if (data instanceof SearchFeed) {
					feeds.add(data);
				}
			}
		});
		// Two letters are too short to start a search.
		type(menu(), "Ge");
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// After a second of real time and an idle looper no SearchFeed has arrived.
		assertEquals(0, feeds.size());
		// Only the favourites group is shown, with no results group.
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());

		// 23 places in Germany: twenty and a row for the next page
		search("Germany", "Berlin");
		List<String> found = rows(list(), 0);
		// A page holds 20 places, and the 21st row is the next-page row.
		assertEquals(21, found.size());
		assertEquals(activity.getString(R.string.str_next), found.get(20));
		assertTrue(found.contains("Garmisch-Partenkirchen"));
		// The second group holds other results, Paris among them.
		assertTrue(rows(list(), 1).contains("Paris"));

		// Clicking the next-page row, child 20, loads the second page.
		list().performItemClick(null, flat(0, 20), 0);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The second page holds the remaining 3 of 23 places plus a previous-page row at
				// index 0, 4 rows in all.
				return rows(list(), 0).size() == 4;
			}
		}, 5);
		assertEquals(activity.getString(R.string.str_prev), rows(list(), 0).get(0));

		// The previous-page row returns to the first page of 21 rows.
		list().performItemClick(null, flat(0, 0), 0);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(list(), 0).size() == 21;
			}
		}, 5);
		assertEquals("Berlin", rows(list(), 0).get(0));
	}

	@Test
	public void anAddedPlaceIsOnTheMainListWithItsWarningsRegisteredAndKeptAfterARestart() throws Exception {
		startAndOpenSearch();
		search("Hamburg", "Hamburg");
		// On a found place that is not yet a favourite, the row's image adds it.
		row(0, 0).findViewById(R.id.search_child_image).performClick();

		// the screen closes and the warnings list shows the new place with its storm warning
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Adding closes the screen, registers the new place's area, stores it and raises
				// the cached count from six to seven.
				return screen() instanceof WarningsFragment && AppState.registeredAreas(activity).contains("UWZDE20095") && stored().contains("Hamburg")
						&& AppState.cachedFavourites() == 7;
			}
		}, 5);
		View hamburg = AppState.row(activity, "Hamburg");
		assertNotNull(hamburg);
		assertEquals(activity.getString(R.string.warntype_storm), ((TextView) hamburg.findViewById(R.id.entryRowWarningType)).getText().toString());
		// The favourites that were there before stay registered.
		assertTrue(AppState.registeredAreas(activity).containsAll(List.of("UWZDE10115", "UWZFR4915", "036061")));

		activity.finish();
		// Destroys the activity and runs the application's onCreate again, which rebuilds Settings
		// from storage like a fresh start.
		controller.pause().stop().destroy();
		((AlertsProApplication) activity.getApplication()).onCreate();
		assertTrue(names(Settings.getInstance().getFavorites()).contains("Hamburg"));
	}

	@Test
	public void aDeletedFavouriteLeavesListStorageAndRegistration() throws Exception {
		startAndOpenSearch();
		// Berlin is the second row of the favourites group, after index 0.
		assertEquals("Berlin", rows(list(), 0).get(1));
		row(0, 1).findViewById(R.id.search_child_image).performClick();
		// Deleting asks first, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<String> areas = AppState.registeredAreas(activity);
				// A non-empty list shows that registration was read again before Berlin's absence
				// is trusted.
				return !areas.isEmpty() && !areas.contains("UWZDE10115") && !stored().contains("Berlin");
			}
		}, 5);
		assertTrue(!names(Settings.getInstance().getFavorites()).contains("Berlin"));
		assertTrue(!rows(list(), 0).contains("Berlin"));
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch, since each call obtains a new one.
		event.recycle();
	}

	@Test
	public void favouritesDraggedByTheirGrabberAreReorderedAndRegisteredInTheNewOrder() throws Exception {
		startAndOpenSearch();
		// The favourites group's header, found through its flat position, holds the button that
		// opens the reorder screen.
		View header = list().getChildAt(list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)) - list().getFirstVisiblePosition());
		header.findViewById(R.id.search_group_settings).performClick();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until more than three rows are drawn, because the drag uses rows 1 and 3.
				return screen() instanceof ResortFragment && ((ListView) activity.findViewById(R.id.listView)).getChildCount() > 3;
			}
		}, 5);
		ListView resort = (ListView) activity.findViewById(R.id.listView);
		Favorites favs = Settings.getInstance().getFavorites();
		Location berlin = favs.get(1);
		assertEquals("Berlin", berlin.getName());
		Location fourth = favs.get(3);

		// drag Berlin's grabber down onto the fourth row
		View grabber = resort.getChildAt(1).findViewById(R.id.action_image);
		Rect hit = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		// The grabber's bounds are converted into the list's coordinates, so the events hit its
		// centre.
		resort.offsetDescendantRectToMyCoords(grabber, hit);
		// Middle of the fourth row, where the drag ends.
		int targetY = (resort.getChildAt(3).getTop() + resort.getChildAt(3).getBottom()) / 2;
		touch(resort, MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY());
		touch(resort, MotionEvent.ACTION_MOVE, hit.centerX(), targetY);
		touch(resort, MotionEvent.ACTION_UP, hit.centerX(), targetY);
		// Berlin moves from index 1 to 3 and those between shift up: the former index 2 goes to 1
		// and the fourth favourite to 2.
		assertEquals(fourth, Settings.getInstance().getFavorites().get(2));
		assertEquals(berlin, Settings.getInstance().getFavorites().get(3));
		// the moved favourite is stored in its new place at once, whatever the server answers
		assertEquals(names(favs).subList(1, favs.size()), stored());

		// leaving the screen stores the order and sends it to the server
		activity.onBackPressed();
		final List<String> expected = names(Settings.getInstance().getFavorites());
		final String berlinArea = "UWZDE10115";
		// The cast gives access to the favourite's area id for the order check.
		final String fourthArea = ((de.evveza.model.AlertsProLocation) fourth).getAreaId();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<String> areas = AppState.registeredAreas(activity);
				// After back, the fourth favourite's area must come before Berlin's in the
				// registered list, and storage must hold the final order.
				return areas.indexOf(fourthArea) > -1 && areas.indexOf(fourthArea) < areas.indexOf(berlinArea) && stored().equals(expected.subList(1, expected.size()));
			}
		}, 5);
		assertTrue(screen() instanceof SearchByNameFragment);
	}

	@Test
	public void locateMeShowsTheNearestPlacesFirst() throws Exception {
		// Permissions and a last fix at 53.6, 10.1 on both providers let the app find a position
		// without real location updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			android.location.Location fix = new android.location.Location(provider);
			fix.setLatitude(53.6);
			fix.setLongitude(10.1);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).setLastKnownLocation(provider, fix);
		}
		startAndOpenSearch();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Locate-me needs a position, so the test waits until the automatic location has
				// one.
				return Settings.getInstance().getAutoLocation().hasGeoPosition();
			}
		}, 5);
		menu().performIdentifierAction(R.id.menu_action_locate_me, 0);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list().getExpandableListAdapter().getGroupCount() > 1;
			}
		}, 5);
		List<String> nearest = rows(list(), 0);
		// With the fix near Hamburg, Hamburg and then Kiel are the nearest places.
		assertEquals("Hamburg", nearest.get(0));
		assertEquals("Kiel", nearest.get(1));
		// one page of near places, with no paging row
		assertTrue(!nearest.contains(activity.getString(R.string.str_next)));
	}

	@Test
	public void aLongPressOpensTheLocationMapWithPositionAndElevation() throws Exception {
		startAndOpenSearch();
		assertEquals("Berlin", rows(list(), 0).get(1));
		// The listener is called directly with Berlin's row and flat position, as a real long
		// press would.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(0, 1), flat(0, 1), 0);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView elevation = (TextView) activity.findViewById(R.id.location_info_elevation);
				// Elevation text is filled in later than the screen, so it is awaited before
				// anything is read.
				return screen() instanceof LocationMapFragment && elevation != null && elevation.getText().length() > 0;
			}
		}, 5);
		// The position is shown as latitude, comma, longitude.
		assertEquals("52.5337, 13.37788", ((TextView) activity.findViewById(R.id.location_info_location)).getText().toString());
		assertEquals("34", ((TextView) activity.findViewById(R.id.location_info_elevation)).getText().toString());
		assertEquals("Berlin", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void searchByNameActivityMakesItsToolbarTheActionBarAndSearchesTheGivenText() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchByNameActivity.class);
		// The extra gives the text the activity searches as soon as it starts.
		intent.putExtra("com.mg.alerstpro.SearchByNameActivity.search.text", "Hamburg");
		final SearchByNameActivity host = Robolectric.buildActivity(SearchByNameActivity.class, intent).setup().get();
		// Advances past the one-second typing delay so the search starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		final Toolbar toolbar = (Toolbar) host.findViewById(R.id.toolbar);
		assertNotNull(host.getSupportActionBar());
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals(host.getString(R.string.string_fav_admin), toolbar.getTitle());
		final ExpandableListView found = (ExpandableListView) host.findViewById(android.R.id.list);
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return found.getExpandableListAdapter().getGroupCount() > 1;
			}
		}, 5);
		// The first found place for the query is Hamburg.
		assertEquals("Hamburg", rows(found, 0).get(0));
	}
}
