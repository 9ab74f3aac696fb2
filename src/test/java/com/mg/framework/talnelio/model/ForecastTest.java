/*
 * Checks Forecast and its entry classes: the day or night form of a symbol chosen from the place's
 * coordinates at a given instant, the parsing of plain dates and of times with offsets, the
 * midpoint of an hour entry with and without an interval, and which Alerts a HashSet treats as
 * equal.
 */
package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EvvezaApplication.class)
public class ForecastTest {

	@Test
	public void symbolFollowsDayAndNightOfThePlace() {
		// The calendar is set in GMT, so the hour below is 11:00 GMT, daytime at Berlin's
		// coordinates.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(2025, Calendar.JUNE, 21, 11, 0);
		// In these cases the day form is "1000000" and the night form "2000000"; the input's form
		// is replaced by the one matching the place and instant.
		assertEquals("1000000", Forecast.getCustomizedDayTimeSymbol("2000000", cal, 52.5f, 13.4f));
		// the same instant is night in New Zealand, and 23:00 is night in Berlin
		assertEquals("2000000", Forecast.getCustomizedDayTimeSymbol("1000000", cal, -41.3f, 174.8f));
		// Only the hour changes, still in GMT, so this is 23:00 GMT, night at Berlin's
		// coordinates.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		assertEquals("2000000", Forecast.getCustomizedDayTimeSymbol("1000000", cal, 52.5f, 13.4f));
	}

	@Test
	public void datesAndMidpointsOfTheForecastEntries() {
		// a date alone is midnight, through either parse
		assertEquals(1746057600000L, WeatherDay.String2Date("2025-05-01").getTimeInMillis());
		// Null constructor arguments are enough for an entry that is only parsed and timed.
		WeatherHour day = new WeatherHour(null, null);
		day.setTime("2025-05-01");
		assertEquals(1746057600000L, day.date().getTimeInMillis());
		// an hour without an interval has its own time as midpoint; 3600 s put it half an hour earlier
		WeatherHour hour = new WeatherHour(null, null);
		hour.setTime("2025-05-01T13:30Z");
		// Without an interval the midpoint is the parsed time itself, 13:30 Z.
		assertEquals(1746106200000L, hour.getMidDate().getTimeInMillis());
		WeatherHour full = new WeatherHour(null, null);
		full.setTime("2025-05-01T13:30Z");
		full.setInterval("3600");
		// 1746106200000 − 1746104400000 = 1800000 ms, thirty minutes, half of the 3600-second
		// interval.
		assertEquals(1746104400000L, full.getMidDate().getTimeInMillis());
		// an observation at 12:00 +02:00 is 10:00 GMT
		WeatherLastObservation obs = new WeatherLastObservation();
		obs.setDate("2025-05-01T12:00:00+02:00");
		assertEquals(1746093600000L, obs.date().getTimeInMillis());
	}

	@Test
	public void alertsWithTheSameSeverityAndStartAreOneInASet() {
		// The start is the current instant in GMT; the end lies six hours later.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 6);
		Set<Alert> alerts = new HashSet<Alert>();
		alerts.add(new Alert("", "", "Storm", start, end).setSeverity(7));
		// Only the end differs from the first alert, and the set still counts the two as one, so
		// equality ignores the end.
		alerts.add(new Alert("", "", "Storm", (Calendar) start.clone(), start).setSeverity(7));
		alerts.add(new Alert("", "", "Storm", start, end).setSeverity(8));
		// Two entries remain: severity 7 (the first two merged) and severity 8.
		assertEquals(2, alerts.size());
	}
}
