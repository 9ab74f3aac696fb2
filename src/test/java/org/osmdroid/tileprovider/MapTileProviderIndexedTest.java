/*
 * Tests the tile provider that stores downloaded tiles in per-level indexed files. A tile fetched
 * once from the fixture must then be served from those files by a second provider after the server
 * stops, and tiles written just before close must survive a reopen.
 */
package org.osmdroid.tileprovider;

import android.app.Application;
import android.content.Context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.MapServiceFixture;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.modules.IndexedTileOutputStream;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapTileProviderIndexedTest {

	private final MapServiceFixture service = new MapServiceFixture();

	/**
	 * A field initializer that throws a checked exception requires every constructor to declare
	 * it, hence this empty throwing constructor.
	 */
	public MapTileProviderIndexedTest() throws Exception {
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void fetchedTileIsWrittenToTheIndexedFilesAndReadBackFromThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final TalneLioTileSource source = new TalneLioTileSource("TalneLio", ResourceProxy.string.talnelio, 0, 6, 256, ".jpg", service.url() + "bg/");
		final MapTile tile = new MapTile(2, 1, 3);
		final MapTileProviderIndexed online = new MapTileProviderIndexed(context, source);
		// The first request only starts the download, so nothing is returned yet.
		assertNull(online.getMapTile(tile));
		MapServiceFixture.await("the downloaded tile", () -> online.getMapTile(tile) != null);
		assertEquals(1, service.backgroundTiles.get());

		// one row entry per tile row of the level: 4 rows at zoom 2
		File level = new File(packageConst.getTilePath(), "TalneLio");
		// Each row entry takes 8 bytes, so the 4 rows give 32 bytes.
		assertEquals(8 * 4, new File(level, "_2.rowindex").length());
		// The tile may reach the tiles file after it is handed out, so this polls instead of
		// checking once.
		MapServiceFixture.await("the stored tile", () -> new File(level, "_2.tiles").length() > 36);

		service.stop();
		final MapTileProviderIndexed offline = new MapTileProviderIndexed(context, source);
		// The server is stopped, so this provider can only get the tile from the files the first
		// one wrote.
		MapServiceFixture.await("the tile from the files", () -> offline.getMapTile(tile) != null);
		// The count staying at 1 shows the second provider made no request to the server.
		assertEquals(1, service.backgroundTiles.get());
		online.detach();
		offline.detach();
	}

	@Test
	public void tilesStillQueuedAtCloseAreWrittenBeforeTheFilesClose() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String folder = context.getCacheDir().getAbsolutePath();
		IndexedTileOutputStream out = new IndexedTileOutputStream(context, folder, "queued", 3);
		// Eight tiles go in one after another without waiting, and close follows at once.
		for (int x = 0; x < 8; x++)
			out.writeTile(x, 2, 3, new byte[] { (byte) x });
		out.close();
		// Reopening the same folder and name reads back only what the first stream left on disk.
		IndexedTileOutputStream in = new IndexedTileOutputStream(context, folder, "queued", 3);
		for (int x = 0; x < 8; x++)
			assertArrayEquals(new byte[] { (byte) x }, in.getTile(x, 2));
		in.close();
	}
}
