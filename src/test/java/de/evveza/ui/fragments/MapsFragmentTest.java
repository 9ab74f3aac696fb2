package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AppState;
import de.evveza.BuySubscriptionActivity;
import de.evveza.MainActivity;
import de.evveza.ui.adapters.DrawerAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapLayout;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The weather maps from the drawer, against the stand-in server's map service (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsFragmentTest {

	private MainActivity activity;
	private MapsFragment maps;
	private MapLayout layout;
	private MapView map;

	/** Starts the app with Berlin as the saved place. */
	private void start() {
		AppState.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// leave out what the start opened (the first-start tutorial)
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		Favorites favorites = Settings.getInstance().getFavorites();
		for (int i = 0; i < favorites.size(); i++) {
			Location l = favorites.get(i);
			if ("Berlin".equals(l.getName()))
				Settings.getInstance().setLocation(l);
		}
	}

	/** Opens the maps from the drawer, which switches to the radar. */
	private void openMaps() throws Exception {
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (item instanceof DrawerAdapter.DrawerSet && activity.getString(R.string.maps).equals(((DrawerAdapter.DrawerSet) item).getTitle()))
				drawer.performItemClick(null, i, i);
		}
		AppState.waitFor(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof MapsFragment && f.getView() != null)
					maps = (MapsFragment) f;
			return maps != null && maps.getView() != null;
		});
		layout = (MapLayout) maps.getView();
		// the precipitation radar, which covers Berlin
		AppState.waitFor(() -> layout.getMapView() != null && "rad_prec_de".equals(layout.getMapView().getSelectedId())
				&& layout.getMapView().getFrameCount() == 9 && layout.getPlayControl().getParent() != null);
		map = layout.getMapView();
	}

	private int pixel(int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private String startedActivity() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent.getComponent().getClassName() : null;
	}

	@Test
	public void showsTheSavedPlaceOnTheRadarWithLegendAndSatelliteAndSendsLightningAndPlayToTheBuyScreen() throws Exception {
		start();
		openMaps();
		assertEquals(activity.getString(R.string.title_maps), activity.getSupportActionBar().getTitle());
		assertEquals(4, map.getZoomLevel(false));
		// the saved place is the red dot in the middle, on the background tiles
		AppState.waitFor(() -> pixel(map.getWidth() / 2, map.getHeight() / 2) == 0xffff4301);
		// the service's light background tile (shaded outside the radar), not the dark loading background
		AppState.waitFor(() -> (pixel(5, 5) & 0xff) > 110);

		View info = layout.getLegend().findViewById(R.id.map_legend_info);
		ImageView legend = (ImageView) layout.getLegend().findViewById(R.id.map_legend_image);
		info.performClick();
		AppState.waitFor(() -> legend.getVisibility() == View.VISIBLE && legend.getDrawable() instanceof BitmapDrawable);

		// radar at Paris, outside the precipitation radar, falls back to the radar of Europe
		map.getController().setCenter(new GeoPoint(48.857, 2.352));
		maps.onOptionsItemSelected(new RoboMenuItem(R.id.radar));
		AppState.waitFor(() -> "rad_eu".equals(map.getSelectedId()) && map.getFrameCount() == 9);

		// without premium the play bar leads to the buy screen
		layout.getPlayControl().findViewById(R.id.image_play).performClick();
		assertEquals(BuySubscriptionActivity.class.getName(), startedActivity());
		assertEquals(false, map.isPlay());

		maps.onOptionsItemSelected(new RoboMenuItem(R.id.satellite));
		AppState.waitFor(() -> "sat_eu".equals(map.getSelectedId()) && map.getFrameCount() == 9);
		assertEquals(2, map.getZoomLevel(false));

		maps.onOptionsItemSelected(new RoboMenuItem(R.id.light));
		assertEquals(BuySubscriptionActivity.class.getName(), startedActivity());
		assertEquals("sat_eu", map.getSelectedId());
	}
}
