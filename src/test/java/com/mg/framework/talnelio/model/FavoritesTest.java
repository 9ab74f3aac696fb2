/*
 * Checks Favorites: add refuses a place already present, even one rebuilt from its persistence
 * string. delete leaves the last remaining entry in place, while deleteAlways removes it. A
 * registered listener sees only changes that took effect. At most one AutoLocation is kept, and a
 * list holding only that one counts as empty.
 */
package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EvvezaApplication.class)
public class FavoritesTest {

	@Test
	public void addRefusesTheSamePlaceAndDeleteKeepsTheLast() {
		Favorites favs = new Favorites();
		final int[] changes = new int[1];
		// The listener counts notified changes in a one-element array, since a lambda can't assign
		// a local variable.
		favs.register(f -> changes[0]++);
		Location berlin = new Location(10168, 6, 49, "Germany", 52.5f, 13.4f, "Berlin", "", "", 18228265);
		assertTrue(favs.add(berlin));
		// A copy rebuilt from the persistence string is a different object, yet it is still
		// refused as the same place.
		assertFalse(favs.add(Location.fromString(berlin.persistenceString())));
		Location london = new Location(21, 6, 44, "UK", 51.5f, -0.1f, "London", "", "", 18142779);
		favs.add(london);
		favs.delete(berlin);
		favs.delete(london);
		assertEquals(1, favs.size());
		// delete refused to remove London as the last entry, so it is still there.
		assertEquals(london, favs.find(18142779));
		// An index past the end gives null instead of throwing.
		assertNull(favs.get(1));
		// Three changes: adding Berlin, adding London and deleting Berlin; the refused add and the
		// refused delete don't notify.
		assertEquals(3, changes[0]);
		favs.deleteAlways(london);
		assertTrue(favs.isEmpty());
	}

	@Test
	public void onlyOneAutoLocationAndAloneItCountsAsEmpty() {
		Favorites favs = new Favorites();
		favs.add(new AutoLocation(0, 0, 0, 0, 0) {
			public boolean hasGeoPosition() { return false; }
			public void refreshLocationRequest() { }
		});
		// A second auto location is refused even though it has a geo position and the first one
		// doesn't.
		assertFalse(favs.add(new AutoLocation(6, 49, 1, 1, 1) {
			public boolean hasGeoPosition() { return true; }
			public void refreshLocationRequest() { }
		}));
		assertTrue(favs.isEmpty());
		// The auto location kept is the same instance found at index 0.
		assertTrue(favs.findAutoLocation() == favs.get(0));
	}
}
