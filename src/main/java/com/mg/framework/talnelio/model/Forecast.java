/*
 * Gathers one location's forecast data (days, hours, last observation and intervals) with its
 * update and expiry times, and decides whether it is still current. setDays is the only setter
 * that stamps the update time, which validContent compares with a time the caller supplies.
 * setExpires keeps the earliest expiry it is given. The static symbol helper rewrites a symbol
 * code's first character for daylight or night at a given date and position.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Forecast
{
  private Location location;
  private WeatherDay[] days;
  private WeatherHour[] hours;
  private WeatherLastObservation lastobs;
  private WeatherInterval[] intervals;

  private Calendar updated;
  private Calendar mExpires;
  private Object mdata;

  public final WeatherDay[] getDays() { return days; }
  public final ArrayList<WeatherHour> getHours() {
	  // Returns a new list on each call, so callers can change it without touching the stored
	  // array; the capacity is 1 when no hours are stored.
	  ArrayList<WeatherHour> list =  new ArrayList<WeatherHour>( hours != null ? hours.length : 1 );
	  if (hours != null) {
		  for( WeatherHour h : hours)
			list.add(h);
	  }
	  return list;
  }
  public boolean hasHours() { return hours != null && hours.length != 0; }
  public final WeatherInterval[] getAllIntervals() { return intervals; }
  public final Location getLocation() { return location; }
  public final WeatherLastObservation getLastObs() { return lastobs; }

  /**
   * Returns true when the other forecast has no observation date. Otherwise this forecast needs
   * its own last observation with a date, and only a strictly later date counts as newer.
   */
  public boolean isNewerThan(final Forecast fc)
  {
	  if (fc == null || fc.getLastObs() == null || fc.getLastObs().date() == null) {
		  return true;
	  }
	  return getLastObs().date().after(fc.getLastObs().date());
  }

	@Override
	  public String toString()
	  {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName()).append(" Object {").append(newLine);
		result.append(" updated: ").append( updated != null ? updated.getTime() : "null" );
		result.append(" location: ").append( location );
		result.append(" days: ").append( days != null ? days.toString() : "null" );
		result.append(" hours: ").append( hours != null ? hours.toString() : "null" );

		result.append(" lastobs: ").append( lastobs );
		result.append(" intervals: ").append( intervals != null ? intervals.length : intervals );
		result.append(" expires: ").append( this.mExpires != null ? this.mExpires.getTime() : "null" );
		result.append(" mdata: ").append( this.mdata );
		result.append("}");

		return result.toString();
	  }

  public Forecast()
  {
  }

  /**
   * A null or empty list keeps the previous days, but the update time is stamped either way, so
   * any forecast with days also has a non-null updated.
   */
  public void setDays(List<WeatherDay> dayList)
  {
    if (dayList != null) {
      if (dayList.size() > 0) {
        days = dayList.toArray( new WeatherDay[0] );
      }
    }
    setUpdated();
  }

	/**
	 * As in setDays, null or empty input keeps the previous hours, but the update time is not
	 * stamped.
	 */
	public void setHours(List<WeatherHour> hourList)
	{
		if (hourList != null) {
			if (hourList.size() > 0) {
				hours = hourList.toArray( new WeatherHour[0] );
			}
		}
	}

  public void setLastObservation(WeatherLastObservation lobs)
  {
    lastobs = lobs;
  }

  public void setLocation(final Location l)
  {
    location = l;
  }

  public void setIntervals(List<WeatherInterval> intervalList)
  {
    // Unlike days and hours, null or empty input clears the stored intervals.
    if (intervalList != null && intervalList.size() > 0) {
      intervals = intervalList.toArray( new WeatherInterval[intervalList.size()] );
    } else {
      intervals = null;
    }
  }

  private void setUpdated() {
    updated = Calendar.getInstance();
  }

	public void setUpdated(long time) { this.updated = Calendar.getInstance(); this.updated.setTimeInMillis(time); }

  /**
   * Needs at least one day. Days are set only through setDays, which also sets updated, so updated
   * is non-null past this check. testDate is changed in place and ends up 60 or 15 minutes
   * earlier.
   */
  public boolean validContent(Calendar testDate) {
    boolean valid = false;
    if ((days != null) && (days.length != 0)) { // minimum one day
      // can't be older than last hour   updated.date AFTER (now - 1hour)
		  testDate.add(Calendar.MINUTE, -60);
		  // The last observation must fall on the same day as testDate minus one hour; at 00:30
		  // that is the previous day.
		  if ((lastobs != null) && ! WeatherLastObservation.sameDay( testDate, lastobs.date()) ) { // or not same day
			  Log.v("Forecast", "validContext out-of-date lastObs " + lastobs.date().getTime().toString() );
      } else {
		  // Undoes the hour shift, then moves 15 minutes back. With testDate at 12:00, an update
		  // at 11:50 is valid and one at 11:40 is out of date.
		  testDate.add(Calendar.MINUTE, 60);
		  testDate.add(Calendar.MINUTE, -15);
		  if (updated.before(testDate)) {
			  Log.v("Forecast", "validContext out-of-date update date " + updated.getTime().toString());
        } else {
          valid = true;
        }
      }
    }
    return valid;
  }

	  public Object getData() {
		  return mdata;
	  }

	  public void setExpires(Calendar calendar)
	  {
		  // Keeps the earliest expiry: given 14:00 and then 13:00 it holds 13:00, and a later
		  // 15:00 is ignored.
		  if( mExpires == null )
			  mExpires = calendar;
		  else if( mExpires.after( calendar ) )
		  	mExpires = calendar;
	  }

	  public Calendar getExpires() { return this.mExpires; }

	  public void setData(Object data) {
		 mdata = data;
	  }

	public static String getCustomizedDayTimeSymbol(String symbolCodeString, Calendar cal, float lat, float lon)
	{
		// Only seven-character codes whose first character is not '9' are rewritten; null and all
		// other codes come back unchanged.
		if( ( symbolCodeString != null ) && ( symbolCodeString.length() == 7 ) && ( symbolCodeString.charAt(0) != '9')  ) {
			char code;
			// Uses '1' when SunCalculations reports daylight at cal and the given position, and
			// '2' otherwise; only the first character is replaced.
			if( SunCalculations.isDayLightAtDate(cal, lon, lat) )
				code = '1';
			else
				code = '2';
			StringBuilder sb = new StringBuilder(symbolCodeString);
			sb.setCharAt(0, code);
			symbolCodeString = sb.toString();
		}
		return symbolCodeString;
	}
}
