/*
 * Keeps in memory at most one forecast, one city alert and one image-feed array, each stamped with
 * its creation time. offer() files a result by its runtime type, but only when the given location
 * matches the location held in Settings (by country for images). The getters return an entry only
 * while its location matches the requested one, it is younger than its lifetime (15 minutes for
 * forecasts, 60 for alerts) and, for forecasts and alerts, its content reports itself valid.
 * reset() drops all three entries.
 */
package com.mg.framework.talnelio.plattform;

import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import java.util.Calendar;
import java.util.Date;

public class MemoryCache 
{
	/**
	 * Base for one cached entry: it records the location and the creation time when built, and
	 * subclasses combine the two checks below to decide whether the entry may still be returned.
	 */
	private static abstract class MemoryCacheSet
	{
		private Date created;
		
		protected Location location;
		
		public MemoryCacheSet(Location location)
		{
			this.location = location;
			this.created = Calendar.getInstance().getTime();	
		}
		
		/**
		 * Compares the creation time with now minus the lifetime: created at 10:00 with 15
		 * minutes, a check at 10:14 uses 09:59 as the cutoff and passes, while a check at 10:16
		 * uses 10:01 and fails.
		 */
		protected boolean withinLiveTime(int minutes)
		{
			Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -minutes);
            
            return !created.before(cal.getTime());
		}
		
		protected boolean correctLocation(Location location)
		{
			// A null on either side never matches, so an entry built from a null result is never
			// returned.
			return location == null || this.location == null ? false : this.location.isSame(location);
		}
	}
	private static class ForecastMemoryCacheSet extends MemoryCacheSet
	{
		private Forecast forecast;
		
		public ForecastMemoryCacheSet(Forecast forecast)
		{
			// The entry's location comes from the forecast itself, not from the location passed to
			// offer().
			super(forecast == null ? null : forecast.getLocation());
			
			this.forecast = forecast;
		}
		
		public Forecast getForecast(Location location)
		{
			return this.correctLocation(location) && withinLiveTime(15) ? this.forecast : null;
		}
	}
	private static class AlertMemoryCacheSet extends MemoryCacheSet
	{
		private CityAlert cityAlert;
		
		public AlertMemoryCacheSet(CityAlert cityAlert)
		{
			super(cityAlert == null ? null : cityAlert.getLocation());
			this.cityAlert = cityAlert;
		}
		
		public CityAlert getCityAlert(Location location)
		{
			return this.correctLocation(location) && this.withinLiveTime(60) ? this.cityAlert : null;
		}
	}
	
	private static class ImageMemoryCacheSet extends MemoryCacheSet
	{
		private ImageFeed[] imageFeed;
		
		public ImageMemoryCacheSet(ImageFeed[] imageFeed, Location location)
		{
			super(location);
			this.imageFeed = imageFeed;
		}
		
		@Override
		protected boolean correctLocation(Location location)
		{
			// Image feeds match on country alone, so any location in the same country counts as a
			// hit.
			return location == null || this.location == null ? false : this.location.getCountry() == location.getCountry();
		}
	}
	
	private ImageMemoryCacheSet imageResultSet;
	private ForecastMemoryCacheSet forecastResultSet;
	private AlertMemoryCacheSet alertResultSet;
	
	public void reset()
	{
		this.forecastResultSet = null;
		this.imageResultSet = null;
		this.alertResultSet = null;
	}
	
	public void offer(Object result, Location location)
	{
		if (location != null)
		{
			if (result instanceof Forecast)
			{
				// Forecasts are cached only for the location currently set in Settings; results
				// for other locations are ignored.
				if (location.isSame(Settings.getInstance().getLocation()))
				{
					Forecast fc = (Forecast)result;
					// The new forecast replaces the cached one only if it has hours, has a last
					// observation and is newer. The cached one is read through getForecast, so an
					// expired or non-matching entry is passed as null.
					if (fc.hasHours() && fc.getLastObs() != null && fc.isNewerThan(this.forecastResultSet == null ? null : this.forecastResultSet.getForecast(location)))
					{
						this.forecastResultSet = new ForecastMemoryCacheSet(fc);
					}
				}
			}
			else if (result instanceof CityAlert)
			{
				if (location.isSame(Settings.getInstance().getLocation()))
				{
					// Unlike forecasts, any alert for the configured location replaces the
					// previous one without comparing ages.
					this.alertResultSet = new AlertMemoryCacheSet((CityAlert)result);
				}
			}
			else if (result instanceof ImageFeed[])
			{
				// Image feeds are accepted for any location in the configured country.
				if (location.getCountry() == Settings.getInstance().getLocation().getCountry())
				{
					this.imageResultSet = new ImageMemoryCacheSet((ImageFeed[])result, location);
				}
			}
		}
	}
	
	public Object getForecast(Location location)
	{
		return this.forecastResultSet == null ? null : this.forecastResultSet.getForecast(location);
	}
	
	public Object getValidForecast(Location location) 
	{
		Object ret = getForecast(location);
		if (ret instanceof Forecast) 
		{
			Forecast fc = (Forecast) ret;
			// An entry that is still in its lifetime is returned only if its content is valid at
			// the current time.
			if (fc.validContent(Calendar.getInstance()))
				return ret;
		}
		return null;
	}
	
	public Object getAlertResult(Location location)
	{
		CityAlert alert = this.alertResultSet == null ? 
				null : this.alertResultSet.getCityAlert(location);
		// Null when nothing is cached, the location differs, the hour has passed or the alert
		// content is no longer valid.
		return alert != null && alert.validContent(Calendar.getInstance()) ? alert : null;
	}
}
