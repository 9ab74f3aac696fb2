/*
 * Checks Location: its persistence string must round trip even with markup characters in the name,
 * an AutoLocation's marker must travel with the string, and isSame must match by id when both have
 * one, else by equal fields.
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
public class LocationTest {

	@Test
	public void persistenceStringRoundTrips() {
		// The name holds &, quotes and angle brackets, which the string has to escape and the
		// reader has to restore.
		Location l = new Location(10168, 6, 49, "Germany", 52.5337f, 13.37788f, "Berlin & \"Mitte\" <1>", "Berlin", "Europe/Berlin", 18228265);
		String s = l.persistenceString();
		Location back = Location.fromString(s);
		// Writing the reparsed location again gives exactly the same string.
		assertEquals(s, back.persistenceString());
		assertEquals("Berlin & \"Mitte\" <1>", back.getName());
		assertEquals(10168, back.getCity());
		assertEquals(49, back.getCountry());
		assertTrue(back.isSame(l));
		assertNull(Location.fromString(""));
		// An empty string and an element without the needed fields both give null instead of a
		// partial Location.
		assertNull(Location.fromString("<location id=\"x\"/>"));
	}

	@Test
	public void additionalPartTravelsWithTheLocation() {
		AutoLocation auto = new AutoLocation(6, 49, 10168, 52.5, 13.4) {
			public boolean hasGeoPosition() { return false; }
			public void refreshLocationRequest() { }
		};
		String s = auto.persistenceString();
		assertTrue(s.endsWith("<auto/>"));
		assertEquals(10168, Location.fromString(s).getCity());
		// The auto marker carries no attributes; its presence alone records the kind.
		assertTrue(Location.attributes(s, "auto").isEmpty());
	}

	@Test
	public void sameByLidElseByCityAndPosition() {
		Location a = new Location(6, 49, 10168, 52.5, 13.4);
		Location b = new Location(6, 49, 10168, 52.5, 13.4);
		// Two id-less locations with equal fields are the same.
		assertTrue(a.isSame(b));
		b.setId(5);
		// Once only one of them has an id, they no longer match.
		assertFalse(a.isSame(b));
		a.setId(5);
		a.setGeo(1, 1);
		// With equal ids they match even though their positions now differ.
		assertTrue(a.isSame(b));
		assertFalse(a.isSame(null));
		// 0,0 is not treated as a geo position, while 52.5, 13.4 is.
		assertFalse(Location.isGeocoordinates(0, 0));
		assertTrue(Location.isGeocoordinates(52.5, 13.4));
	}
}
