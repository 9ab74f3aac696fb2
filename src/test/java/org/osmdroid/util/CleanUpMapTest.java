/*
 * Checks that the map clean-up deletes a frame folder whose name is a timestamp more than a day
 * old, while a recent frame and a background tile folder keep their files.
 */
package org.osmdroid.util;

import android.app.Application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.packageConst;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CleanUpMapTest {

	@Test
	public void deletesTheTilesOfFramesOlderThanADayOnly() throws Exception {
		// Points the tile path at the test application's storage, so the folders below land there.
		packageConst.refreshPackagePath(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// Frame folders are named by milliseconds since the epoch: one 25 hours old, the other 1
		// hour old.
		File old = new File(packageConst.getTilePath(), "rad_eu/" + (now - 25L * 60 * 60 * 1000));
		File recent = new File(packageConst.getTilePath(), "rad_eu/" + (now - 60 * 60 * 1000));
		File background = new File(packageConst.getTilePath(), "WeatherPro512");
		for (File dir : new File[] { old, recent, background })
			assertTrue(new File(dir, "_3.tiles").getParentFile().mkdirs() && new File(dir, "_3.tiles").createNewFile());

		// The checks follow right away, so the deletion must be done by the time start returns.
		CleanUpMap.start();

		assertFalse(old.exists());
		assertTrue(new File(recent, "_3.tiles").exists());
		assertTrue(new File(background, "_3.tiles").exists());
	}
}
