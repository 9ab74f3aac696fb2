/*
 * Drives the full map layout under Robolectric against the fixture. Tiles, the radar overlay and
 * city dots are checked by drawing the map into a bitmap and reading single pixels, while the
 * legend, play control and image downloader are exercised through their views. The test itself is
 * the map's observer and passes frame changes on to the play control, so its time labels and seek
 * bar follow playback.
 */
package org.osmdroid.views;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evveza.mapengine.R;
import com.talnelio.ui.ImageDownloader;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.MapServiceFixture;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayoutTest implements IMapViewObserver {

	private final MapServiceFixture service = new MapServiceFixture();
	private final List<Calendar> frames = new ArrayList<Calendar>();
	private Activity activity;
	private MapLayout layout;
	private MapView map;
	/**
	 * Set by the layout's callback once the configuration has loaded.
	 */
	private boolean ready;

	public MapLayoutTest() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapEngineConfig.overrideUrl(service.url());
		MapLayout.enableBigTiles(false);
		layout = new MapLayout(activity, new DefaultResourceProxyImpl(activity), () -> ready = true);
		// The fixed 512 px square gives the map the size the first test asserts and pixel draws
		// into.
		activity.setContentView(layout, new ViewGroup.LayoutParams(512, 512));
		// Waits both for the configuration callback and for the play control to be attached, which
		// the calls below rely on.
		MapServiceFixture.await("the configuration", () -> ready && layout.getPlayControl().getParent() != null);
		map = layout.getMapView();
		map.setMapObserver(this);
		map.getController().setZoom(3);
		map.getController().setCenter(new GeoPoint(40.713, -74.006));
	}

	@After
	public void tearDown() {
		service.stop();
		MapEngineConfig.overrideUrl(null);
	}

	private int pixel(int x, int y) {
		// Each call draws afresh into a new bitmap, so polling pixel sees tiles as they arrive.
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	private void showRadar() throws Exception {
		map.setUseAutoSelect(map.getConfiguration().findGroupPrefix("rad"));
		// Waits for all three frames and for no download still in progress, so the pixels read
		// next are final.
		MapServiceFixture.await("the radar frames", () -> map.getFrameCount() == 3 && map.getProgressCount() == 0);
	}

	@Test
	public void laysBackgroundAndRadarTilesDrawsTheCitiesAndShowsTheLegend() throws Exception {
		assertEquals(512, map.getWidth());
		MapServiceFixture.await("the background tiles", () -> pixel(20, 20) == MapServiceFixture.BACKGROUND);
		// New York, a city of level 1, lies in the middle
		MapServiceFixture.await("the city dot", () -> pixel(256, 256) == 0xfffddc01);

		showRadar();
		// The opaque blue radar now covers the red background in the corner, while the centre
		// keeps the city colour, so cities are drawn above the radar.
		assertEquals(MapServiceFixture.RADAR, pixel(20, 20));
		assertEquals(0xfffddc01, pixel(256, 256));
		// The legend URL joins the configuration's icon base URL with the descriptor's legend file
		// name.
		assertEquals(service.url() + "icons/legend_rad.png", map.currentLegendUrl());
		View info = layout.getLegend().findViewById(R.id.map_legend_info);
		ImageView legend = layout.getLegend().findViewById(R.id.map_legend_image);
		assertEquals(View.VISIBLE, info.getVisibility());
		// Clicking info requests the legend image, which shows only after its download.
		info.performClick();
		MapServiceFixture.await("the legend", () -> legend.getVisibility() == View.VISIBLE && legend.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void tilesNotLoadedYetShowTheBackgroundImageAtZoomsBeyondItsResolution() {
		// the 64 px background is 48 px at ldpi, less than the 64 tiles across at zoom 6
		map.getController().setZoom(6);
		assertEquals(0xff2c5880, pixel(20, 20));
	}

	@Test
	@Config(qualifiers = "large")
	public void legendShownOnALargeScreenFollowsAnUpdateWithTheHighResolutionImage() throws Exception {
		showRadar();
		layout.getLegend().findViewById(R.id.map_legend_info).performClick();
		// Updated with no group and the radar descriptor; on a large screen the legend is expected
		// to fetch the @2x image into the cache directory.
		layout.getLegend().update(null, new MapParameterDescriptor[] { map.getConfiguration().findGroupPrefix("rad").getMapParameter(0) });
		MapServiceFixture.await("the large legend", () -> new File(activity.getCacheDir(), "legend_rad@2x.png").exists());
	}

	@Test
	public void legendAndPlayControlBuildFromAttributesWithoutAMap() {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		// Built from an empty attribute set and no map, the legend starts with its image hidden.
		assertEquals(View.GONE, new MapLegend(activity, attrs).findViewById(R.id.map_legend_image).getVisibility());
		assertNotNull(new MapPlayControl(activity, attrs).findViewById(R.id.image_seekbar));
	}

	@Test
	public void playControlStepsThroughTheFramesAndTheTimeLabelsFollow() throws Exception {
		showRadar();
		MapPlayControl control = layout.getPlayControl();
		SeekBar seekBar = control.findViewById(R.id.image_seekbar);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		// Three frames give seek positions 0 to 2, and the map starts at the newest.
		assertEquals(2, seekBar.getMax());
		assertEquals(2, map.atFrame());
		TextView first = (TextView) ((ViewGroup) control.findViewById(R.id.seek_bar_element_container_1)).getChildAt(0);
		TextView last = (TextView) ((ViewGroup) control.findViewById(R.id.seek_bar_element_container_9)).getChildAt(0);
		assertEquals(timeFormat.format(map.firstDtg().getTime()), first.getText().toString());
		assertEquals(timeFormat.format(map.lastDtg().getTime()), last.getText().toString());

		// Forward from the last frame wraps round to the first, and the label shows that frame's
		// time.
		control.findViewById(R.id.image_forward).performClick();
		assertEquals(0, map.atFrame());
		assertEquals(0, seekBar.getProgress());
		assertEquals(timeFormat.format(map.firstDtg().getTime()), ((TextView) control.findViewById(R.id.label)).getText().toString());
		assertEquals(activity.getResources().getColor(R.color.MapEngine_MenuBackground), last.getCurrentTextColor());
		// Back from the first frame wraps round to the last.
		control.findViewById(R.id.image_back).performClick();
		assertEquals(2, map.atFrame());

		control.findViewById(R.id.image_play).performClick();
		assertTrue(map.isPlay());
		// Each 400 ms of looper time advances one frame: 2 to 0, then 0 to 1.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, map.atFrame());
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(1, map.atFrame());
		control.findViewById(R.id.image_play).performClick();
		assertEquals(false, map.isPlay());
		// The last frame reported to newFrame is index 1, the second frame; its hour and minute
		// are compared as minutes of the day.
		assertEquals(12 * 60 + 10, frames.get(frames.size() - 1).get(Calendar.HOUR_OF_DAY) * 60 + frames.get(frames.size() - 1).get(Calendar.MINUTE));
	}

	@Test
	public void anImageViewShowsItsLastUrlAndCachedImagesCloseTheirFiles() throws Exception {
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(MapServiceFixture.BACKGROUND);
		// Saves red under the name the second request asks for; the server has no such path and
		// answers 404, so red can only come from this cache file.
		ImageDownloader.saveBitmap(activity, "cached_red.png", red);
		ImageView view = new ImageView(activity);
		// the view is handed to the cached red image while the green one still downloads
		ImageDownloader.downloadImageAndSet(activity, service.url() + "icons/late_green.png", null, view);
		ImageDownloader.downloadImageAndSet(activity, service.url() + "cached_red.png", null, view);
		// Waiting until green is saved makes sure the late download finished after the view was
		// handed to red.
		MapServiceFixture.await("the green download", () -> new File(activity.getCacheDir(), "late_green.png").exists());
		shadowOf(activity.getMainLooper()).idle();
		// Once the posted work has run the view still shows red: the last URL requested for a view
		// wins.
		assertEquals(MapServiceFixture.BACKGROUND, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));

		// Counts this process's open file descriptors; 40 loads from the cache must add fewer than
		// 20.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++)
			ImageDownloader.downloadImageAndSet(activity, service.url() + "cached_red.png", null, view);
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}

	// what the maps screen does with the map's news
	@Override
	public void newFrame(MapParameterDescriptor s, Calendar dtg, int index) {
		// Records each reported frame and moves the play control's label and seek bar along, so
		// the play test can check them.
		frames.add(dtg);
		layout.getPlayControl().setCurrentFrameDate(dtg.getTime());
		layout.getPlayControl().updateScrollbar(index);
	}

	/**
	 * The remaining callbacks are checked by none of these tests and do nothing.
	 */
	@Override
	public void newOverlay(MapGroup mapGroup, MapParameterDescriptor newOverlay, int arrayIndex) {
	}

	@Override
	public void showMenu(MapGroup mapGroup) {
	}

	@Override
	public void onPlayPause(boolean play) {
	}

	@Override
	public void onGoto(String dtg) {
	}
}
