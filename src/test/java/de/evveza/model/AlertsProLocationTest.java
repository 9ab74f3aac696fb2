/*
 * Checks how a place is turned into a warning area. Wrapping a framework Location in
 * AlertsProLocation yields an area id, an area type and a center id. These values, together with
 * the name, id and latitude, must survive the persistence string and come back through fromString.
 * A place outside every area gets center id -1 and an empty area id. The auto-location test plants
 * one fix for both location providers, registers a listener and polls the main looper until
 * AlertsProAutoLocationProvider reports itself resolved to a named place and area.
 */
package de.evveza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.mg.framework.talnelio.model.Location;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Warning areas of places, from the stand-in server (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsProLocationTest {

	/**
	 * Only the name, coordinates and id come from the caller; every other constructor argument is
	 * fixed. The coordinates are narrowed to float, which is why the latitude is later compared
	 * with a tolerance of 1e-4.
	 */
	private static Location place(String name, double lat, double lon, int lid) {
		return new Location(0, 6, 49, "Germany", (float) lat, (float) lon, name, "", "Europe/Berlin", lid);
	}

	@Test
	public void areaIsLookedUpAndSurvivesPersistence() {
		// The area getters are read straight after construction with no other call, so the lookup
		// happens in the constructor.
		AlertsProLocation munich = new AlertsProLocation(place("Munich", 48.1374, 11.5755, 18225562));
		assertEquals("UWZDE80331", munich.getAreaId());
		assertEquals("UWZ", munich.getAreaType());
		assertEquals(2, munich.getCenterId());

		AlertsProLocation back = AlertsProLocation.fromString(munich.persistenceString());
		assertEquals("Munich", back.getName());
		assertEquals(18225562, back.getId());
		assertEquals(48.1374, back.getLatitude(), 1e-4);
		assertEquals("UWZDE80331", back.getAreaId());
		assertEquals("UWZ", back.getAreaType());
		assertEquals(2, back.getCenterId());
		// Input that is not a persistence string gives null rather than an exception.
		assertNull(AlertsProLocation.fromString("no place"));
	}

	@Test
	public void placeOutsideEveryAreaIsNotSupported() {
		AlertsProLocation sea = new AlertsProLocation(place("Atlantic", 40.0, -40.0, 0));
		// A center id of -1 together with an empty area id marks a place no area covers.
		assertEquals(-1, sea.getCenterId());
		assertEquals("", sea.getAreaId());
	}

	@Test
	public void autoLocationResolvesAFixToThePlaceAndItsArea() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.55);
		fix.setLongitude(9.99);
		fix.setTime(System.currentTimeMillis());
		// The same fix at 53.55, 9.99 is set for both the GPS and the network provider, so
		// whichever one the provider asks yields the same point.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		AlertsProAutoLocationProvider own = new AlertsProAutoLocationProvider(context, false);
		// Before any fix has been resolved, the area id is empty.
		assertEquals("", own.getAreaId());
		// An AtomicReference carries the listener's argument out of the callback to the polling
		// loop below.
		final AtomicReference<Location> told = new AtomicReference<>();
		own.register(new com.mg.framework.talnelio.model.AutoLocation.LocationChangedListener() {
			@Override
			public void onChange(Location l) {
				told.set(l);
			}
		});
		own.refreshLocationRequest();
		// Polls for up to 20 seconds, idling the main looper and sleeping 50 ms each round,
		// because the fix is resolved asynchronously. The loop ends early once the listener has
		// fired.
		long end = System.currentTimeMillis() + 20000;
		while (told.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The listener receives the provider instance itself, compared by identity, and not a
		// separate Location.
		assertTrue(told.get() == own);
		assertTrue(own.hasGeoPosition());
		assertEquals("Hamburg", own.getName());
		assertEquals("UWZDE20095", own.getAreaId());
		assertEquals(53.55, own.getLatitude(), 1e-6);
	}
}
