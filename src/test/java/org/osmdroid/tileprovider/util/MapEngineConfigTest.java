/*
 * Tests loading the map configuration and radar frame times from the fixture and then from the
 * cache directory once the server is gone. It also checks the geographic rectangles of areas and
 * groups, and that a frame-time answer cut off in transfer is not cached.
 */
package org.osmdroid.tileprovider.util;

import android.app.Application;
import android.graphics.RectF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.MapServiceFixture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapEngineConfigTest {

	private final MapServiceFixture service = new MapServiceFixture();

	public MapEngineConfigTest() throws Exception {
	}

	@After
	public void tearDown() {
		service.stop();
		// Clearing the override keeps the next test from inheriting a URL whose server is already
		// stopped.
		MapEngineConfig.overrideUrl(null);
	}

	@Test
	public void configurationAndFrameTimesLoadFromServiceThenFromCache() throws Exception {
		String cache = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
		MapEngineConfig.overrideUrl(service.url());
		MapEngineConfig config = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), cache, null);

		// The configured background URL lacks its final slash; the assertion expects one to be
		// added on load.
		assertEquals(service.url() + "bg/", config.getBaseConfiguration().getBaseUrl());
		assertEquals(6, config.getBaseConfiguration().maxLevel);
		MapGroup radar = config.findGroupPrefix("rad");
		MapParameterDescriptor desc = radar.getMapParameter(0);
		assertEquals("rad_world", desc.id());
		// The configuration's ext is .jpg, yet the descriptor's extension is expected as .png, the
		// ending of its pattern.
		assertEquals(".png", desc.getExtension());
		// The nested sub-group is expected as the very same object whether found by its prefix or
		// by its descriptor's id.
		assertSame(config.findGroupPrefix("sat-eu"), config.findId("sat_eu"));
		// 52.5, 13.4 lies within latitudes 34 to 72 and longitudes -25 to 45; the second point, at
		// longitude -74.0, falls west of the area.
		assertEquals(true, config.findId("sat_eu").getMapParameter(0).contains(52.5, 13.4));
		assertEquals(false, config.findId("sat_eu").getMapParameter(0).contains(40.7, -74.0));

		Dtgs dtgs = MapEngineConfig.getDtgsForDescriptor(desc, null, cache);
		assertEquals(3, dtgs.getList().size());
		Calendar second = dtgs.getList().get(1).getDate();
		// Only $dtg is filled in, with the second frame's time; the level, column and row
		// placeholders stay for the tile lookup.
		assertEquals(service.url() + "ov/rad_world/20240501_1210/level$lvl/$col/tile_$row.png", desc.getUrlParameter(second));
		assertEquals(400, desc.displayTimeInterval());

		// both are read from the cache once the service is gone
		service.stop();
		// Loaded again with the server stopped, so the result has to come from the cache.
		config = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), cache, null);
		assertNotNull(config.findGroupPrefix("rad"));
		MapParameterDescriptor fresh = config.findGroupPrefix("rad").getMapParameter(0);
		assertEquals(3, MapEngineConfig.getDtgsForDescriptor(fresh, null, cache).getList().size());
		// The frame times are cached in a file named after the descriptor id.
		assertEquals(true, new File(cache, "rad_world.xml").exists());
	}

	@Test
	public void groupRectangleEnclosesEveryRectOfEveryArea() {
		MapArea north = new MapArea();
		north.addBoundingRect(new MapBoundingRect(55, 6, 47, 15));
		north.addBoundingRect(new MapBoundingRect(60, 5, 58, 11));
		MapArea south = new MapArea();
		south.addBoundingRect(new MapBoundingRect(44, -10, 36, 4));
		MapGroup group = new MapGroup(null);
		for (MapArea area : new MapArea[] { north, south }) {
			MapParameterDescriptor desc = new MapParameterDescriptor();
			desc.maps.add(area);
			group.mapDescriptors().add(desc);
		}
		// latitudes from bottom to top on the left/right axis, longitudes on the top/bottom axis
		assertEquals(new RectF(47, 5, 60, 15), north.maximumRectangle());
		// North's two rects span latitudes 47 to 60 and longitudes 5 to 15; the south area widens
		// the group to 36 and -10.
		assertEquals(new RectF(36, -10, 60, 15), group.maximumRectangle());
		// 59, 10 lies only in north's second rect (latitudes 58 to 60, longitudes 5 to 11).
		assertTrue(group.containsGeo(59, 10));
	}

	@Test
	public void frameTimesCutOffInTransferAreNotCached() throws Exception {
		String cache = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
		MapEngineConfig.overrideUrl(service.url());
		MapParameterDescriptor desc = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), cache, null).findGroupPrefix("rad").getMapParameter(0);
		service.cutShort = true;
		// A half-delivered answer yields null.
		assertNull(MapEngineConfig.getDtgsForDescriptor(desc, null, cache));
		service.cutShort = false;
		// Getting the full list on the repeat shows the broken answer left nothing in the cache
		// that would be read instead.
		assertEquals(3, MapEngineConfig.getDtgsForDescriptor(desc, null, cache).getList().size());
	}
}
