/*
 * Passes fixed XML and JSON texts to the parsers through in-memory streams and checks the models
 * they build. The XML and JSON forecast parsers must fill the same Forecast. The tests also cover
 * the message returned for a forecast without data, search feeds with stations, points of interest
 * and offsets, location info, alert feeds that keep only running alerts, and service responses.
 * The parsers return plain Objects, so each result is cast to the type the test expects; malformed
 * JSON and truncated alert XML give null.
 */
package com.mg.framework.talnelio.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.EvvezaApplication;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationInfo;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EvvezaApplication.class)
public class ParsersTest {
	/**
	 * Supplies the text as UTF-8 bytes, as a fetched feed would arrive.
	 */
	private static InputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The XML form gives every value as an attribute string, with hours and intervals as elements
	 * directly under forecast.
	 */
	private static final String FORECAST_XML = "<forecast>"
			+ "<lastObs datetime=\"2025-05-01T12:00:00+00:00\" tt=\"18.5\" symbol=\"100000\"/>"
			+ "<days><day date=\"2025-05-01\" tx=\"21\" symbol=\"110000\" sunrise=\"1746070000\"/></days>"
			+ "<hour time=\"2025-05-01T13:00Z\" interval=\"3600\" tt=\"19\" symbol=\"120000\"/>"
			+ "<interval datetime=\"2025-05-01T18:00Z\" interval=\"21600\" symbol=\"130000\"/></forecast>";

	/**
	 * The JSON form gives several values as numbers rather than strings, such as tt, interval,
	 * sunrise and the interval's symbol.
	 */
	private static final String FORECAST_JSON = "{\"lastObs\":{\"datetime\":\"2025-05-01T12:00:00+00:00\",\"tt\":18.5,\"symbol\":\"100000\"},"
			+ "\"days\":[{\"date\":\"2025-05-01\",\"tx\":21,\"symbol\":\"110000\",\"sunrise\":1746070000}],"
			+ "\"hours\":[{\"time\":\"2025-05-01T13:00Z\",\"interval\":3600,\"tt\":19,\"symbol\":\"120000\"}],"
			+ "\"intervals\":[{\"datetime\":\"2025-05-01T18:00Z\",\"interval\":21600,\"symbol\":130000}]}";

	/** The XML and the JSON feed fill the same model. */
	private static void assertForecast(Object result, Location l, Object userData) {
		Forecast fc = (Forecast) result;
		assertSame(l, fc.getLocation());
		assertSame(userData, fc.getData());
		assertEquals("100000", fc.getLastObs().getSymbol().toString());
		// The temperature goes through Settings for display; 18.5 comes back as "19".
		assertEquals("19", fc.getLastObs().getTt(Settings.getInstance()).toString());
		assertEquals(1, fc.getDays().length);
		assertEquals("110000", fc.getDays()[0].getSymbol());
		assertEquals(1, fc.getHours().size());
		assertEquals("120000", fc.getHours().get(0).getSymbol().toString());
		Calendar hour = fc.getHours().get(0).date();
		// Switching the calendar to GMT recomputes its fields, so the hour written as 13:00Z reads
		// 13.
		hour.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(13, hour.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, fc.getAllIntervals().length);
		// An interval's symbol is compared as an int, unlike the string symbols of the other
		// entries.
		assertEquals(130000, fc.getAllIntervals()[0].getSymbol());
	}

	@Test
	public void forecastXmlAndJsonGiveTheSameForecast() {
		Location l = new Location(6, 49, 10168, 52.5, 13.4);
		Object userData = new Object();
		assertForecast(new ForecastParser(l, userData).parse(in(FORECAST_XML)), l, userData);
		assertForecast(new ForecastJsonParser(l, userData).parse(in(FORECAST_JSON)), l, userData);
	}

	@Test
	public void forecastWithoutDataGivesTheMessage() {
		// Without forecast data the parsers return the message text itself instead of a Forecast,
		// from a Message element in XML and a message key in JSON.
		assertEquals("unknown location", new ForecastParser().parse(in("<forecast><Message>unknown location</Message></forecast>")));
		assertEquals("unknown location", new ForecastJsonParser().parse(in("{\"message\":\"unknown location\"}")));
		assertNull(new ForecastJsonParser().parse(in("not json")));
	}

	@Test
	public void searchFeedHoldsStationsPoisAndOffsets() {
		// Search entries with a city element go into section 0 and poi elements into section 1.
		SearchFeed feed = (SearchFeed) new CityFeedParser().parse(in("<cities previousOffset=\"0\" nextOffset=\"20\">"
				+ "<city id=\"18228265\" name=\"Berlin\" country=\"49\" city=\"10168\" latitude=\"1\" longitude=\"2\">"
				+ "<country id=\"49\" name=\"Germany\" continent=\"6\"/><geo lat=\"52.53\" lon=\"13.38\"/></city>"
				+ "<city id=\"18228266\" name=\"Potsdam\" latitude=\"52.40\" longitude=\"13.06\"/>"
				+ "<poi lid=\"7\" name=\"Airport\" latitude=\"52.36\" longitude=\"13.50\"/></cities>"));
		assertEquals(0, feed.getPreviousOffset());
		assertEquals(20, feed.getNextOffset());
		Location berlin = feed.getAt(0, 0);
		assertEquals(18228265, berlin.getId());
		assertEquals("Germany", berlin.getCountryname());
		// The geo child's lat overrides the latitude attribute "1", giving 52.53.
		assertEquals(52.53, berlin.getLatitude(), 1e-9);
		assertTrue(feed.getAt(1, 0).isPoi());
		// Section 1 holds only the one poi, so index 1 gives null.
		assertNull(feed.getAt(1, 1));
		// The point 52.39, 13.07 lies nearer Potsdam (52.40, 13.06) than Berlin (52.53, 13.38), so
		// Potsdam's index 1 comes back.
		assertEquals(1, feed.findNearestLocation(52.39f, 13.07f));
	}

	@Test
	public void cityInfoListsCityAndStation() {
		@SuppressWarnings("unchecked")
		List<LocationInfo> info = (List<LocationInfo>) new CityInfoParser().parse(in("<info>"
				+ "<city name=\"Berlin\" lat=\"52.52\" lon=\"13.40\" elev=\"34\"/><obs name=\"Tempelhof\" lat=\"52.47\" lon=\"13.40\" elev=\"48\"/></info>"));
		assertEquals(2, info.size());
		assertEquals("obs", info.get(1).getType());
		assertEquals("Tempelhof", info.get(1).getName());
		// The elevation stays the attribute's string.
		assertEquals("48", info.get(1).getElevation());
		// The position reads "lat, lon", as the attributes were written.
		assertEquals("52.47, 13.40", info.get(1).positionString());
		// VersionParser gives the AdviceListVersion text as a string.
		assertEquals("3", new VersionParser().parse(in("<a><AdviceListVersion>3</AdviceListVersion></a>")));
	}

	@Test
	public void alertFeedKeepsOnlyRunningAlerts() {
		Location l = new Location(6, 49, 10168, 52.5, 13.4);
		// The running alert ends far in the future, while the ended one closed in the past.
		String running = "<alerts lid=\"1\"><alert start=\"2020-01-01 12:00\" end=\"2999-01-01 12:00\" type=\"2\" severity=\"7\"/></alerts>";
		String ended = "<alerts lid=\"1\"><alert start=\"2020-01-01 12:00\" end=\"2020-01-02 12:00\" type=\"2\" severity=\"7\"/></alerts>";
		CityAlert alert = (CityAlert) new AlertParser(l, null).parse(in(running));
		assertSame(l, alert.getLocation());
		// The kept alert shows up as a non-empty list in toString, while an alert that has ended
		// leaves the list null.
		assertTrue(alert.toString().contains("mAlerts: [L"));
		assertTrue(new AlertParser(l, null).parse(in(ended)).toString().contains("mAlerts: null"));
		// Truncated alert XML gives null instead of a partial CityAlert.
		assertNull(new AlertParser(l, null).parse(in("<alerts><alert")));
		// an alert without start and end is passed over, the rest of the feed is kept
		String untimed = "<alerts lid=\"1\"><alert type=\"2\" severity=\"7\"/><alert start=\"2020-01-01 12:00\" end=\"2999-01-01 12:00\"/></alerts>";
		assertTrue(new AlertParser(l, null).parse(in(untimed)).toString().contains("mAlerts: [L"));
	}

	@Test
	public void serviceResponseNamesMethodAndKeepsItsParts() {
		// status and error_code come from the root element's attributes.
		ServiceResponse sr = (ServiceResponse) new ServiceResponseParser().parse(in("<response status=\"200\" error_code=\"2010\">"
				+ "<authorisation authorised=\"1\" validUntil=\"2026-12-31 23:59\"/><message>ok</message></response>"));
		// The method is the name of the first child element, while the message element is kept
		// apart.
		assertEquals("authorisation", sr.getMethod());
		assertEquals(2010, sr.getResponseCode());
		assertEquals(200, sr.getResponseStatus());
		assertEquals("ok", sr.getMessage());
		// The method element is written back with an explicit end tag rather than self-closing.
		assertEquals("<authorisation authorised=\"1\" validUntil=\"2026-12-31 23:59\"></authorisation>", sr.getResponse());
		// A response without child elements has the empty method "".
		assertEquals("", ((ServiceResponse) new ServiceResponseParser().parse(in("<response/>"))).getMethod());
	}
}
