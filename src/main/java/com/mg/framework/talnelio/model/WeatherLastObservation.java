/*
 * Holds the most recent observation: the timestamp as raw text plus measured values parsed by
 * per-field setters. The timestamp becomes a Calendar only on request, through str2Cal, which
 * reads fixed character positions and a trailing UTC offset. Temperature is formatted for display
 * by Converter, in the unit chosen by the Settings passed in. sameDay compares two calendars by
 * year and day of year.
 */
package com.mg.framework.talnelio.model;

import java.util.Calendar;
import java.util.TimeZone;

public class WeatherLastObservation {

	private String datetime;
	/**
	 * Fields start at -9999, but the setters' parser returns NaN for missing text. An unset value
	 * therefore reads -9999, while one set from "-" reads NaN.
	 */
	private float tt = -9999;
	private float td = -9999;
	private float rrr = -9999;
	private float dd = -9999;
	private float ff = -9999;
	private float ffmax = -9999;
	private float ppp = -9999;
	private float rrrh = -9999;
	private int ww = -9999;
	private int n = -9999;
	private String symbol;
	private Settings mSettings = Settings.getInstance();

	@Override
	public String toString() {
			  final StringBuilder result = new StringBuilder();
			  final String newLine =  System.getProperty("line.separator");
			  
			  result.append( this.getClass().getName() );
			  result.append( " Object {" ).append(newLine);
			  result.append( " datetime: ").append(datetime);
			  result.append( " tt: ").append(tt);
			  result.append( " td: ").append(td);
			  result.append( " ff: ").append(ff);
			  result.append( " dd: ").append(dd);
			  result.append( " ffmax: ").append(ffmax);
			  result.append( " rrr: ").append(rrr);
			  result.append( " rrrh: ").append(rrrh);
			  result.append( " ppp: ").append(ppp);
			  result.append( " n: ").append(n);
			  result.append( " ww: ").append(ww);
			  result.append( " symbol: ").append(symbol);
			  result.append("}");
			  
			  return result.toString();
		}	

	public void setTt(String substring) {
		this.tt = floatFromString(substring);
	}
	public void setTd(String substring) {
		this.td =  floatFromString(substring);
	}
	public void setRrr(String substring) {
		this.rrr = floatFromString(substring);
	}
	public void setFf(String substring) {
		this.ff = floatFromString(substring);
	}
	public void setDd(String substring) {
		this.dd = floatFromString(substring);
	}
	public void setFfmax(String substring) {
		this.ffmax = floatFromString(substring);
	}
	public void setPpp(String substring) {
		this.ppp = floatFromString(substring);
	}
	public void setWw(String substring) {
		this.ww = intFromString(substring, -9999);
	}
	public void setN(String substring) {
		this.n = intFromString(substring, -9999);
	}
	public void setRrrh(String substring) {
		this.rrrh =  floatFromString(substring);
	}
	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
	public void setDate(String value) {
		this.datetime = value;
	}
	/**
	 * Returns Float.NaN, not -9999 as the other model classes do, for "-", "-9999" and unparseable
	 * text; null throws NullPointerException.
	 */
	private static float floatFromString(String text) {
		float result = Float.NaN;
		try {
			if(!text.equals("-") && !"-9999".equals(text)) 
				result = Float.parseFloat(text);
		} catch (NumberFormatException e) {}
		return result;
	}

	private static int intFromString(String text, int defValue) {
		int result = defValue;
		try {
			if(!text.equals("-") && !"-9999".equals(text)) result = Integer.parseInt(text);
		} catch (NumberFormatException e) {}
		return result;
	}
	/**
	 * Formats tt using the temperature unit from the Settings argument, not from the field
	 * mSettings.
	 */
	public CharSequence getTt(Settings s) {
		return Converter.getTempString(tt,
				s.getTemperatureUnit() );
	}
	public CharSequence getSymbol() {
		return symbol;
	}

	/**
	 * Null or empty text gives null here, whereas date() passes null on to str2Cal and gets back a
	 * Calendar holding the current time.
	 */
	public Calendar getDateCal() {
		return datetime != null ? ( !datetime.equals("") ? str2Cal(datetime ) : null ) : null;
	}

	public Calendar date()  {
		return str2Cal(datetime);
	}
	/**
	 * Expects at least 25 chars: the first 19 are read as fields of the zone that chars 19 to 24
	 * give; a bare offset such as "+02:00" is read as GMT+02:00. Shorter text throws
	 * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
	 */
	private Calendar str2Cal(String text)   {
		Calendar  cal = Calendar.getInstance();
		if(text != null  && cal != null) {
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
			int month = Integer.parseInt(text.substring(5, 7));
			if(month > 0) month--;
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
			cal.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
			cal.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
			cal.set(Calendar.MILLISECOND, 0);
			// Example: "2014-03-05T14:30:00+01:00" sets 14:30 and then switches to GMT+01:00
			// before the time is computed, giving 13:30 GMT. A zone that starts with a letter is
			// used as a zone ID, and TimeZone.getTimeZone returns GMT for IDs it does not know.
			String zone = text.substring(19, 25);
			cal.setTimeZone(TimeZone.getTimeZone(Character.isLetter(zone.charAt(0)) ? zone : "GMT" + zone));
		}
		return cal;
	}

	/**
	 * Each calendar's fields are read in its own zone, so the same instant held in two different
	 * zones can compare as different days.
	 */
	static public boolean sameDay( Calendar cal1, Calendar cal2) {
		return (  cal1.get(Calendar.YEAR) ==  cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) );

	}
}
