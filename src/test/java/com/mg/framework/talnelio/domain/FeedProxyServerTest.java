/*
 * Runs FeedProxy's asynchronous fetches against the server that AlertsProUrlBuilder addresses.
 * Each result the observer receives goes into a blocking queue, and next() takes results one at a
 * time with a 30-second limit. setUp resets FeedProxy before taking its instance, then gives it
 * the app cache directory and the queueing observer. The tests cover search paging, nearest-first
 * ordering, location info and the widget forecast.
 */
package com.mg.framework.talnelio.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationInfo;
import com.mg.framework.talnelio.model.SearchFeed;

import de.evveza.AlertsProUrlBuilder;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FeedProxy's fetches against the stand-in server (stubs/server) and its cities.txt, which holds
 * 23 German cities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedProxyServerTest {

	/**
	 * The observer can be called off the test thread; the blocking queue passes each result across
	 * and lets next() wait for it.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private FeedProxy proxy;

	/**
	 * Berlin with id 18228265, the id that the search and nearest-place feeds also give it.
	 */
	private static Location berlin() {
		return new Location(10168, 6, 49, "Germany", 52.5337f, 13.37788f, "Berlin", "Berlin", "Europe/Berlin", 18228265);
	}

	@Before
	public void setUp() {
		FeedProxy.reset();
		proxy = FeedProxy.getInstance(new AlertsProUrlBuilder(RuntimeEnvironment.getApplication()));
		proxy.setCacheDir(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
		proxy.setObserver((o, result) -> results.add(result));
	}

	private Object next() throws InterruptedException {
		// poll returns null after 30 seconds, which turns a missing answer into a "no answer"
		// failure instead of a hang.
		Object result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no answer", result);
		return result;
	}

	@Test
	public void searchPagesThroughTheMatchesWithTheServersOffsets() throws Exception {
		// First page of 23 matches: 20 stations, previous offset -1 because nothing comes before,
		// next offset 20.
		proxy.fetchSearch("Germany");
		SearchFeed first = (SearchFeed) next();
		assertEquals(20, first.getStations().size());
		assertEquals(-1, first.getPreviousOffset());
		assertEquals(20, first.getNextOffset());

		// From offset 20 the last 3 of the 23 cities come back; previous offset 0 points at the
		// first page and next offset -1 means there is no further page.
		proxy.fetchSearch("Germany", first.getNextOffset());
		SearchFeed second = (SearchFeed) next();
		assertEquals(3, second.getStations().size());
		assertEquals(0, second.getPreviousOffset());
		assertEquals(-1, second.getNextOffset());
		assertEquals(49, second.getStations().get(0).getCountry());
	}

	@Test
	public void nearestPlacesComeNearestFirst() throws Exception {
		// The point lies near Potsdam, so Potsdam comes first in section 0 and Berlin second.
		proxy.fetchLocation(52.40f, 13.07f);
		SearchFeed feed = (SearchFeed) next();
		assertEquals("Potsdam", feed.getAt(0, 0).getName());
		assertEquals("Berlin", feed.getAt(0, 1).getName());
		assertEquals(18227451, feed.getAt(0, 0).getId());
	}

	@Test
	public void locationInfoListsCityStationAndGridPoint() throws Exception {
		proxy.fetchLocationInfo(berlin());
		@SuppressWarnings("unchecked")
		List<LocationInfo> info = (List<LocationInfo>) next();
		// Three entries in a fixed order: the city, the observation station, then the grid point.
		assertEquals(3, info.size());
		assertEquals("city", info.get(0).getType());
		assertEquals("obs", info.get(1).getType());
		assertEquals("Berlin-Tempelhof", info.get(1).getName());
		assertEquals("mos", info.get(2).getType());
	}

	@Test
	public void widgetFeedGivesAForecastWithThisHoursObservation() throws Exception {
		// fetchWidgetFeed returns null at once, and the forecast arrives only through the
		// observer, carrying "row 1" back as its data.
		assertNull(proxy.fetchWidgetFeed(berlin(), "row 1"));
		Forecast forecast = (Forecast) next();
		assertEquals("row 1", forecast.getData());
		assertNotNull(forecast.getLastObs());
		assertTrue(Integer.parseInt(forecast.getLastObs().getSymbol().toString()) >= 100000);
		// The last observation must fall within the past hour, so its time is generated at request
		// time rather than fixed.
		long age = System.currentTimeMillis() - forecast.getLastObs().date().getTimeInMillis();
		assertTrue(age >= 0 && age < 3600 * 1000);
		assertTrue(forecast.getDays().length > 0);
		assertTrue(forecast.hasHours());
	}
}
