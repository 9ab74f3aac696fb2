/*
 * Robolectric tests that drive MainActivity to the warn map, opened from the floating button, a
 * long press on a favourite row or the drawer entry, and check the camera target, the markers, the
 * overlay map type and which premium feature a free user's taps send to BuySubscriptionActivity.
 * Each test calls start() first, which resets AppState and waits for six cached favourites, then
 * shownMap(), which waits for the GoogleMapsFragment, stores its GoogleMap in the shared map field
 * and records tapped markers in tapped. The touch helpers send raw events to the first child of
 * the map's content frame and advance the main looper so gestures and camera moves settle.
 * pixelNearCentre redraws that view until the overlay tiles show.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AppState;
import de.evveza.BuySubscriptionActivity;
import de.evveza.MainActivity;
import de.evveza.ui.adapters.DrawerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The warn map, opened from the start screen, against the stand-in server (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class GoogleMapsFragmentTest {

	/**
	 * Kept so a test can later drive the activity through pause, stop, restart and resume, as the
	 * buy-screen test does.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Set only by shownMap's OnMapReadyCallback, so it stays null until the main looper has been
	 * idled there.
	 */
	private GoogleMap map;
	/**
	 * Markers hit by taps, in tap order; tests clear it before a tap so that index 0 belongs to
	 * that tap.
	 */
	private final List<Marker> tapped = new ArrayList<>();

	private void start() throws Exception {
		// Reset before the activity is built, so each test starts from the same saved state.
		AppState.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Favourites are loaded asynchronously; the tests index them by position (get(1)
				// is Berlin), so they wait until all six are cached.
				return AppState.cachedFavourites() == 6;
			}
		});
		// leave out what the start opened (the first-start tutorial)
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Waits for the warn map the app opened and takes its map, as the fragment gets it.
	 */
	private GoogleMapsFragment shownMap() throws Exception {
		AppState.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled because the fragment is put into the container by a transaction that may
				// not have run yet.
				return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GoogleMapsFragment;
			}
		});
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		((GoogleMapsFragment) f).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		// Runs the queued onMapReady so map is set before the next line uses it.
		shadowOf(Looper.getMainLooper()).idle();
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				tapped.add(marker);
				// Returning false keeps the map's default marker handling, which centres the
				// camera and opens the info window that the info-window test taps.
				return false;
			}
		});
		return (GoogleMapsFragment) f;
	}

	private View mapView() {
		// The map's own view is the first child of the fragment's content frame; every touch and
		// pixel read goes to it.
		return ((ViewGroup) activity.findViewById(R.id.WarningMapFragment_contentFrameLayout)).getChildAt(0);
	}

	private void touch(float x, float y, long pressMs) {
		View v = mapView();
		// The same down time is used in the UP event, so both events form one gesture.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// How long the finger stays down decides the gesture: 50 ms is a tap, while more than the
		// long-press timeout gives a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMs));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// After the finger lifts, 400 ms of looper time let the click handlers and camera
		// animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private void tapCentre() {
		// The camera target is at the view's centre, so after a move to a favourite its marker
		// lies under this tap.
		touch(mapView().getWidth() / 2f, mapView().getHeight() / 2f, 50);
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(id);
	}

	/**
	 * Runs the item's action as if the user had picked it from the toolbar menu, then lets the
	 * result settle.
	 */
	private void choose(int id) {
		((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void assertAt(Location l, CameraPosition camera) {
		// A tolerance of 1e-6 degrees absorbs float rounding in the camera target.
		assertEquals(l.getLatitude(), camera.target.latitude, 1e-6);
		assertEquals(l.getLongitude(), camera.target.longitude, 1e-6);
		// Every favourite is shown at zoom 7 exactly, and a free user cannot change it, as the
		// zoom test checks.
		assertEquals(7f, camera.zoom, 0f);
	}

	private Intent buyScreen() {
		// Robolectric removes the intent from its queue here, so a later call sees the next
		// started activity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BuySubscriptionActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * The colour of the screen at (dx, dy) from the map's centre once the overlay tiles are in.
	 */
	private int pixelNearCentre(int dx, int dy) throws Exception {
		View v = mapView();
		// ARGB_8888 bitmap the size of the map view, redrawn on each pass so getPixel compares
		// full colours.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Deadline of 10 seconds of wall-clock time, since tiles load on other threads and looper
		// time alone does not bring them.
		long end = System.currentTimeMillis() + 10000;
		int background;
		do {
			v.draw(new Canvas(b));
			// The corner pixel (2, 2) is taken as the background of this pass; the overlay tiles
			// are expected to colour the centre, not the corner.
			background = b.getPixel(2, 2);
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping gives the tile-loading threads real time between redraws.
			Thread.sleep(50);
		} while (b.getPixel(v.getWidth() / 2 + dx, v.getHeight() / 2 + dy) == background && System.currentTimeMillis() < end);
		// Read from the last drawing, so on a timeout the background colour comes back and the
		// caller's assertion fails. For dx = 20 on a 720-pixel-wide view, x is 380.
		return b.getPixel(v.getWidth() / 2 + dx, v.getHeight() / 2 + dy);
	}

	@Test
	public void fabOpensTheMapOnTheFirstFavouriteWithAMarkerPerFavouriteAndTheWarningTiles() throws Exception {
		start();
		activity.findViewById(R.id.fab).performClick();
		shownMap();
		Favorites favs = Settings.getInstance().getFavorites();
		// the own position has no fix, so the map starts on the next favourite, Berlin
		assertEquals("Berlin", favs.get(1).getName());
		// Index 0 is the own position without a fix, so the camera is expected on index 1.
		assertAt(favs.get(1), map.getCameraPosition());
		assertEquals(activity.getString(R.string.warnings_map_short_description), activity.getSupportActionBar().getTitle());

		// Berlin's storm warning comes in the server's tiles around the city; the map's corner has none
		int berlin = pixelNearCentre(20, 0);
		View v = mapView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The tile colour next to Berlin must differ from the corner, which shows the warning
		// overlay was drawn there.
		assertNotEquals(b.getPixel(2, 2), berlin);

		// the favourites menu moves the camera to each favourite, where its marker is
		for (int i = 0; i < favs.size(); i++) {
			choose(R.id.menuitem_warningsfragment_favorites);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog lists one row for each favourite, the own position included.
			assertEquals(favs.size(), dialog.getListView().getCount());
			shadowOf(dialog).clickOnItem(i);
			// Lets the camera move finish before its target is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			assertAt(favs.get(i), map.getCameraPosition());
			tapped.clear();
			tapCentre();
			// Exactly one marker lies under the centre, which catches markers added twice at the
			// same place.
			assertEquals(1, tapped.size());
			assertEquals(favs.get(i).getName(), tapped.get(0).getTitle());
		}
		// moving there asks for nothing
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void longPressOnAFavouriteOpensTheMapOnIt() throws Exception {
		start();
		ListView list = (ListView) activity.findViewById(R.id.fraglist);
		// Only rows that are currently drawn are searched; position adds the first visible index
		// so the adapter position is right even when the list is scrolled.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.entryRowLocation);
			if (name != null && "Paris".contentEquals(name.getText())) {
				int position = list.getFirstVisiblePosition() + i;
				// The listener is called directly with the row's view, position and id, as a real
				// long press would.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, list.getItemIdAtPosition(position));
			}
		}
		shownMap();
		Favorites favs = Settings.getInstance().getFavorites();
		for (int i = 0; i < favs.size(); i++) {
			if ("Paris".equals(favs.get(i).getName())) {
				assertAt(favs.get(i), map.getCameraPosition());
				return;
			}
		}
		// Reached only when no favourite is named Paris.
		throw new AssertionError("no favourite Paris");
	}

	@Test
	public void overlayToggleSwitchesTheMapTypeAndIsRemembered() throws Exception {
		start();
		// the drawer's entry opens the map, too
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerAdapter.DrawerSet && activity.getString(R.string.warningmaps).equals(((DrawerAdapter.DrawerSet) item).getTitle())) {
				// A null view is enough for the drawer's click listener, which goes by position.
				drawer.performItemClick(null, i, i);
			}
		}
		shownMap();
		assertAt(Settings.getInstance().getFavorites().get(1), map.getCameraPosition());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		// The overlay item is checked on the first open, together with the normal map type.
		assertTrue(menuItem(R.id.menuitem_warningsfragment_overlay).isChecked());

		choose(R.id.menuitem_warningsfragment_overlay);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		// back to the list, and the map opened again keeps the choice
		activity.onBackPressed();
		// Runs the pop of the back stack before the button opens the map again.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.fab).performClick();
		shownMap();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		// After reopening, the hybrid type and the unchecked item show that the choice outlived
		// the fragment.
		assertTrue(!menuItem(R.id.menuitem_warningsfragment_overlay).isChecked());

		choose(R.id.menuitem_warningsfragment_overlay);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void favouritesInfoWindowOfAFreeUserLeadsToTheBuyScreenAndBackTheMapIsAsBefore() throws Exception {
		start();
		activity.findViewById(R.id.fab).performClick();
		shownMap();
		// Berlin's warning disc beside its marker, and the marker
		int disc = pixelNearCentre(20, 0);
		int berlin = pixelNearCentre(0, 0);
		tapCentre();
		assertEquals("Berlin", tapped.get(0).getTitle());
		// the info window stands above the marker; its details are premium
		touch(mapView().getWidth() / 2f, mapView().getHeight() / 2f - 25 * activity.getResources().getDisplayMetrics().density, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap, buyScreen().getSerializableExtra("alertspro.key_pf"));
		// A free user gets the buy screen instead of the warning details.
		assertTrue(!(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WarningDetailsFragment));

		// back from the buy screen the map holds one marker and one warning layer as before
		controller.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertAt(Settings.getInstance().getFavorites().get(1), map.getCameraPosition());
		assertEquals(disc, pixelNearCentre(20, 0));
		assertEquals(berlin, pixelNearCentre(0, 0));
	}

	@Test
	public void zoomAndLongPressOfAFreeUserLeadToTheBuyScreen() throws Exception {
		start();
		activity.findViewById(R.id.fab).performClick();
		shownMap();
		float density = activity.getResources().getDisplayMetrics().density;
		// the zoom-in button of the map, bottom right
		touch(mapView().getWidth() - 28 * density, mapView().getHeight() - 70 * density, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Zoom stays at 7, so the free user's zoom was refused.
		assertEquals(7f, map.getCameraPosition().zoom, 0f);
		assertEquals(BuySubscriptionActivity.PremiumFeatures.MapZooming, buyScreen().getSerializableExtra("alertspro.key_pf"));

		// Held 200 ms past the long-press timeout, at a point away from the centre marker.
		touch(mapView().getWidth() / 3f, mapView().getHeight() / 3f, ViewConfiguration.getLongPressTimeout() + 200);
		assertEquals(BuySubscriptionActivity.PremiumFeatures.ShowDetailsOnMap, buyScreen().getSerializableExtra("alertspro.key_pf"));
	}
}
