/*
 * Holds one forecast day's values, with separate night fields for wind, precipitation, cloud cover
 * and weather code, filled from text by per-field setters. Every numeric setter goes through
 * floatFromString or intFromString, which turn "-", "-9999" and unparseable text into -9999, so
 * -9999 is the missing-value marker readers must test for. Dates are parsed by String2Date, which
 * first tries the date-time parser String2DateTime and otherwise reads a plain date, always in
 * GMT; WeatherHour and WeatherInterval reuse these static parsers. Sunrise and sunset can be given
 * as text or as a Calendar, and the Calendar setters clear the text.
 */
package com.mg.framework.talnelio.model;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherDay   {

	private Calendar date;

	private float tx;
	private float tn;
	private float dd;
	private float ff;
	private float rrr;
	private float prrr;
	private float sun;
	private int n;
	private int ww;
	private String symbol;
	private float uvi;
	private float uvic;
	private float ffmax;
	private String datestring;
	private Calendar sunriseCal;
	private Calendar sunsetCal;
	private String sunset;
	private String sunrise;
	private String timezone;

	private float prrrNight;
	private int nNight;
	private int wwNight;
	private float rrrNight;
	private float ddNight;
	private float ffNight;
	private float ffmaxNight;
	private String symbolNight;
	private Settings mSettings = Settings.getInstance();
	private final static TimeZone sGmtTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Marks every numeric field, day and night, as missing (-9999) until a setter fills it.
	 */
	public WeatherDay() {
		wwNight = ww = nNight = n =   -9999;
		uvic = uvi = prrrNight = rrrNight = prrr = rrr = sun = ffmaxNight = ffmax
				= ffNight = ff = ddNight = dd = tn = tx = -9999;
	}
	/**
	 * Sets only the date; the numeric fields keep Java's default 0 rather than -9999 and read as 0
	 * until their setters run.
	 */
	public WeatherDay(Calendar aDate) {
		date = aDate;
	}

	@Override
	public String toString() {
			  final StringBuilder result = new StringBuilder();
			  final String newLine =  System.getProperty("line.separator");
			  
			  result.append( this.getClass().getName() );
			  result.append( " Object {" ).append(newLine);
			  // Calls date.getTime(), so date must already be set, either by the Calendar
			  // constructor or by setDatestring.
			  result.append( " date: ").append(date.getTime());
			  result.append( " tx: ").append(tx);
			  result.append( " tn: ").append(tn);
			  result.append( " ff: ").append(ff);
			  result.append( " ffmax: ").append(ffmax);
			  result.append( " rrr: ").append(rrr);
			  result.append( " rrrNight: ").append(rrrNight);
			  result.append( " prrr: ").append(prrr);
			  result.append( " prrrNight: ").append(prrrNight);
			  result.append( " sun: ").append(sun);
			  result.append( " n: ").append(n);
			  result.append( " ww: ").append(ww);
			  result.append( " symbol: ").append(symbol);
			  result.append("}");
			  
			  return result.toString();
		}
	/**
	 * Example: "3.5" gives 3.5f, while "-", "-9999" and "abc" all give -9999. The
	 * NumberFormatException is swallowed, so one bad field never stops the parsing of a record.
	 */
	static float floatFromString(String substring) {
		float result = -9999;
		if(!"-".equals(substring) 
				&& !"-9999".equals(substring) ) 
			try {
				result = Float.parseFloat(substring);
			} catch (NumberFormatException e) {} //ignore exceptions silently
		return result;
	}

	/**
	 * Works like floatFromString but with a fallback the caller chooses; decimal text such as
	 * "12.0" fails Integer.parseInt and yields defValue.
	 */
	static int intFromString(String text, int defValue ) {
		int result = defValue;
		try {
			if(!"-".equals(text) && !"-9999".equals(text)) result = Integer.parseInt(text);
		} catch (NumberFormatException e) {}
		return result;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public void setSymbolNight(String symbol) {
		this.symbolNight = symbol;
	}
	
	public void setTn(String substring) {
		this.tn = floatFromString(substring);
	}
	public void setFf(String substring) {
		this.ff = floatFromString(substring);
	}

	public void setFfNight(String substring) {
		this.ffNight = floatFromString(substring);
	}
	public void setTx(String substring) {
		this.tx = floatFromString(substring);
	}


	public void setSun(String substring) {
		this.sun =  floatFromString(substring);
	}

	public void setRrr(String substring) {
		this.rrr = floatFromString(substring);
	}
	public void setRrrNight(String substring) {
		this.rrrNight = floatFromString(substring);
	}

	public void setPrrr(String substring) {
		this.prrr = floatFromString(substring);
	}
	public void setPrrrNight(String substring) {
		this.prrrNight = floatFromString(substring);
	}
	/**
	 * Text containing the character 't' is tried first as a date-time in GMT. On ParseException it
	 * is read again as a plain date from chars 0-4, 5-7 and 8-10, so the separators are never
	 * checked.
	 */
	public static Calendar String2Date(String date) {
		Calendar result; 
		if(date.indexOf('t') != -1) {
			try{
				result = String2DateTime(date, sGmtTimeZone);
				return result;
			} catch (ParseException ex) { }//try again to parse below with different format
		}
		
			// Calendar.getInstance carries the current time, so every time field below is reset to
			// give midnight GMT.
			Calendar  cal = Calendar.getInstance();
			cal .setTimeZone(sGmtTimeZone );
			cal .set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
			cal .set(Calendar.DAY_OF_YEAR, 0);
			int month = Integer.parseInt(date.substring(5, 7));
			// The text month is 1-based and Calendar.MONTH is 0-based: "2014-03-05" sets MONTH 2,
			// and "00" stays 0.
			if(month > 0) month--;
			cal .set(Calendar.MONTH, month);
			int day = Integer.parseInt(date.substring(8, 10));
			cal .set(Calendar.DAY_OF_MONTH, day);
			cal .clear(Calendar.MILLISECOND);
			// Set, not cleared: a cleared HOUR_OF_DAY leaves HOUR and AM_PM with the current hour.
			cal .set(Calendar.HOUR_OF_DAY, 0);
			cal .clear(Calendar.MINUTE);
			cal .clear(Calendar.SECOND);
			return cal;
	}
	/**
	 * Any failure inside, such as text that is too short or holds non-digits, is rethrown as a
	 * ParseException. It carries the exception's simple class name and offset -1, so callers only
	 * need to catch ParseException.
	 */
	static Calendar String2DateTime(String date, TimeZone tz) throws ParseException {
			Calendar  cal = Calendar.getInstance();
			try {

				cal.setTimeZone(tz);
				cal .set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
				cal.set(Calendar.DAY_OF_YEAR, 0);
				int month = Integer.parseInt(date.substring(5, 7));
				if(month > 0) month--;
				cal.set(Calendar.MONTH, month);
				int day = Integer.parseInt(date.substring(8, 10));
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.clear(Calendar.MILLISECOND);
				// The hour is read only when the text is longer than 13 chars, and the minute when
				// it has 16 or more. "2014-03-05T14:30" and "2014-03-05T14:30Z" both set 14:30.
				if(date.length() > 13) {
					int  hour=Integer.parseInt(date.substring(11, 13));
					cal.set(Calendar.HOUR_OF_DAY, hour);
					if(date.length() >= 16) {
						int minute = Integer.parseInt(date.substring(14, 16));
						cal.set(Calendar.MINUTE, minute);
						cal.clear(Calendar.SECOND);

					} else {
						cal.clear(Calendar.MINUTE);
						cal.clear(Calendar.SECOND);
					}
				} else {
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.clear(Calendar.MINUTE);
					cal.clear(Calendar.SECOND);

				}
				
			} catch (Exception e) {
				throw new ParseException(e.getClass().getSimpleName(), -1);
			}
			return cal;
	}	

	public static TimeZone gmtTimeZone()
	{
		return sGmtTimeZone;
	}

	public String getTimezone() {
		return timezone;
	}
	
	public void setTimezone(String line) {
		timezone = line;
	}
	/**
	 * @param value sunset time string
	 */
	public void setSunset(String value) {
		this.sunset = value;

	}
	/**
	 * Storing a Calendar drops any earlier text value, while the text setter leaves sunsetCal
	 * unchanged.
	 */
	public void setSunset(Calendar value) {
		this.sunset = null;
		this.sunsetCal = value;

	}
	/**
	 * @param value sunrise time string
	 */
	public void setSunrise(String value) {
		this.sunrise = value;

	}
	/**
	 * @param value new sunrise value
	 */
	public void setSunrise(Calendar value ) {
		this.sunrise = null;
		this.sunriseCal = value;
	}
	public void setDd(String substring) {
		this.dd = floatFromString(substring);
	}

	
	public void setDdNight(String substring) {
		this.ddNight = floatFromString(substring);
	}
	public void setFfmax(String substring) {
		this.ffmax = floatFromString(substring);
	}


	public void setFfmaxNight(String substring) {
		this.ffmaxNight = floatFromString(substring);
	}
	public void setUvi(String substring) {
		this.uvi = floatFromString(substring);
	}

	public void setUvic(String substring) {
		this.uvic = floatFromString(substring);
	}

	/**
	 * datestring is stored before parsing. If String2Date throws on malformed text, the new string
	 * is kept and date keeps its old value.
	 */
	public void setDatestring(String substring) {
		this.datestring = substring;
		this.date = String2Date( this.datestring );
	}

	public Calendar date() {
		return date;
	}
	public void setWw(String line7) {
		this.ww = intFromString(line7, -9999);
	}

	public void setN(String line8) {
		this.n = intFromString(line8, -9999);
	}
	public void setWwNight(String line7) {
		this.wwNight = intFromString(line7, -9999);
	}

	public void setNNight(String line8) {
		this.nNight = intFromString(line8, -9999);
	}

}
