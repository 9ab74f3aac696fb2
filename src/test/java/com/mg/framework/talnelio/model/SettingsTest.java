/*
 * Exercises the Settings singleton: premium holds only while its date lies in the future, and
 * favourites are loaded and saved through a FavoriteLoader. Here the loader is an in-memory one
 * whose defaults are a single place. Both tests share the singleton, so the premium test clears
 * its date before it ends.
 */
package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EvvezaApplication.class)
public class SettingsTest {

	@Test
	public void premiumOnlyWhileTheDateLiesAhead() {
		Settings s = Settings.getInstance();
		Calendar date = Calendar.getInstance();
		// A date one minute in the past is not premium, and neither is null.
		date.add(Calendar.MINUTE, -1);
		s.setPremium(date);
		assertFalse(s.isPremium());
		s.setPremium(null);
		assertFalse(s.isPremium());
		// Adding a day to the past date gives now + 1 day − 1 minute, which is premium.
		date.add(Calendar.DAY_OF_MONTH, 1);
		s.setPremium(date);
		assertTrue(s.isPremium());
		s.setPremium(null);
	}

	/** Keeps what it is given; nothing is stored at first. */
	private static class MemoryLoader implements FavoriteLoader {
		/**
		 * Null until save is first called.
		 */
		Favorites saved;

		/**
		 * Returning false when nothing was saved makes applyLoad fall back to the defaults, so the
		 * first load yields one place.
		 */
		public boolean load(Favorites favs) {
			if (saved == null)
				return false;
			for (int i = 0; i < saved.size(); i++)
				favs.add(saved.get(i));
			return true;
		}

		public void save(Favorites favs) {
			saved = favs;
		}

		public Favorites defaults() {
			Favorites favs = new Favorites();
			favs.add(new Location(6, 49, 10168, 52.5, 13.4));
			return favs;
		}
	}

	@Test
	public void favouritesComeFromTheLoaderAndAreSavedThroughIt() {
		Settings s = Settings.getInstance();
		MemoryLoader loader = new MemoryLoader();
		s.applyLoad(loader);
		// The one place comes from defaults, since nothing had been saved yet.
		assertEquals(1, s.getFavorites().size());

		Favorites favs = s.getFavorites();
		favs.add(new Location(6, 44, 21, 51.5, -0.1));
		s.setFavorites(favs);
		// setFavorites passes the same object straight to the loader's save.
		assertSame(favs, loader.saved);
		s.applyLoad(loader);
		// Reloading now reads the saved list of two places.
		assertEquals(2, s.getFavorites().size());

		s.resetFavorites();
		// resetFavorites saves the one-place defaults through the loader.
		assertEquals(1, loader.saved.size());
		// A key that was never stored reads as 0.
		assertEquals(0, Settings.getInteger("x"));
	}
}
