package org.osmdroid.tileprovider.util;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.TalneLioOverlaySource512;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource512;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map engine against the map service at the address the app uses (the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapServiceTest {

	private static int tileWidth(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, conn.getResponseCode());
		return ImageIO.read(conn.getInputStream()).getWidth();
	}

	@Test
	public void servesTheGroupsOfTheMapsScreenWithFramesAndTiles() throws Exception {
		String cache = Files.createTempDirectory("mapservice").toString();
		MapEngineConfig config = MapEngineConfig.loadConfig(MapEngineConfig.getParametersUrl(), cache, null);
		// Berlin has the precipitation radar, Paris falls back to the radar
		assertTrue(config.findGroupPrefix("rad-prec").containsGeo(52.5f, 13.4f));
		assertFalse(config.findGroupPrefix("rad-prec").containsGeo(48.9f, 2.3f));
		assertTrue(config.findGroupPrefix("sat").hasSubitems());
		assertEquals("lightning_eu", config.findGroupPrefix("lightning").getMapParameter(0).id());

		MapGroup radar = config.findGroupPrefix("rad");
		MapParameterDescriptor desc = radar.getMapParameter(0);
		List<Dtgs.Dtg> frames = MapEngineConfig.getDtgsForDescriptor(desc, null, cache).getList();
		assertEquals(9, frames.size());
		assertTrue(frames.get(8).getDate().getTimeInMillis() < System.currentTimeMillis());
		assertEquals(400, desc.displayTimeInterval());

		// the 512 px tiles the maps screen asks for
		MapTile tile = new MapTile(3, 4, 2);
		assertEquals(512, tileWidth(TalneLioOverlaySource512.factory(radar, desc, frames.get(8).getDate(), 8).getTileURLString(tile)));
		assertEquals(512, tileWidth(new TalneLioTileSource512("WeatherPro512", ResourceProxy.string.base, 0, 7, 512, ".jpg",
				config.getBaseConfiguration().getBaseUrl()).getTileURLString(tile)));
	}
}
