package com.mg.framework.talnelio.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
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
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(2025, Calendar.JUNE, 21, 11, 0);
		assertEquals("1000000", Forecast.getCustomizedDayTimeSymbol("2000000", cal, 52.5f, 13.4f));
		// the same instant is night in New Zealand, and 23:00 is night in Berlin
		assertEquals("2000000", Forecast.getCustomizedDayTimeSymbol("1000000", cal, -41.3f, 174.8f));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		assertEquals("2000000", Forecast.getCustomizedDayTimeSymbol("1000000", cal, 52.5f, 13.4f));
	}
}
