/*
 * Holds one forecast hour in a GMT Calendar. The constructor sets it to midnight of the given day,
 * and setTime then moves it to the hour and corrects it by the record's timezone offset. Numeric
 * setters store -9999 for "-", "-9999" or unparseable text. When the object is built without a
 * date, setTime only keeps the text, and date() later parses it as a full date-time through
 * WeatherDay.String2DateTime. getMidDate combines date() with the lazily parsed interval, in
 * seconds, to give the centre of the forecast period, and caches the result.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherHour {

	/**
	 * Copies year, month and day from aDate, as read in aDate's own zone, into a fresh GMT
	 * Calendar at 00:00:00.000. n and ww start at -1, while the float fields start at -9999, the
	 * value the setters use for missing text.
	 */
	public WeatherHour(Calendar aDate, String aTimezone) {
		if( aDate != null ) {
			date = Calendar.getInstance();
			date.setTimeZone( sGmtTimeZone );
			date.set(Calendar.YEAR, aDate.get(Calendar.YEAR) );
			date.set(Calendar.MONTH, aDate.get(Calendar.MONTH) );
			date.set(Calendar.DATE, aDate.get(Calendar.DATE) );
			date.set(Calendar.MILLISECOND, 0);
			date.set(Calendar.HOUR, 0);
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);

		}
		n = ww = -1;
		timezone = aTimezone;
		isDayLight = Daylight.INVALID;
		interval = -9999;
		sun = ppp = prrr = rrrh = 
		rrr = ffmax = ff = dd = td = tt = -9999;
	}
	private WeatherHour() {
	}
	@Override
	public String toString() {
			  final StringBuilder result = new StringBuilder();
			  final String newLine =  System.getProperty("line.separator");
			  
			  result.append( this.getClass().getName() );
			  result.append( " Object {" ).append(newLine);
			  result.append( " date: ").append(date);
			  result.append( " time: ").append(time);
			  result.append( " tt: ").append(tt);
			  result.append( " td: ").append(td);
			  result.append( " ff: ").append(ff);
			  result.append( " ff: ").append(ff);
			  result.append( " rrr: ").append(rrr);
			  result.append( " rrrh: ").append(rrrh);
			  result.append( " prrr: ").append(prrr);
			  result.append( " ppp: ").append(ppp);
			  result.append( " sun: ").append(sun);
			  result.append( " n: ").append(n);
			  result.append( " ww: ").append(ww);
			  result.append( " symbol: ").append(symbol);
			  result.append( " isDayLight: ").append(isDayLight);
			  result.append("}");
			  
			  return result.toString();
		}

	private Calendar date;
	private int interval;
	private float tt;
	private float td;
	private float dd;
	private float ff;
	private float ffmax;
	private float rrr;
	private float rrrh;
	private float prrr;
	private float ppp;
	private float sun;
	private int n;
	private int ww;
	private String symbol;
	private String time;
	@SuppressWarnings("unused")
	private Daylight isDayLight; 
	
	private String intervalStr;
	private String timezone;
	private Calendar midtime;
	private final static TimeZone sGmtTimeZone = TimeZone.getTimeZone("GMT");
	private final Settings mSettings = Settings.getInstance();
	private enum Daylight{
		INVALID,
		NO,
		YES
	}
	public void setTt(String substring) {
		this.tt = floatFromString(substring);
	}

	public void setTd(String substring) {
		this.td = floatFromString(substring);
	}

	public void setDd(String substring) {
		this.dd = floatFromString(substring);
	}
	public void setFf(String substring) {
		this.ff = floatFromString(substring);
	}
	public void setFfmax(String substring) {
		this.ffmax = floatFromString(substring);
	}
	public void setRrr(String substring) {
		this.rrr = floatFromString(substring);
	}
	public void setRrrh(String substring) {
		this.rrrh = floatFromString(substring);
	}
	public void setPrrr(String substring) {
		this.prrr = floatFromString(substring);
	}
	public void setPpp(String substring) {
		this.ppp = floatFromString(substring);
	}
	public void setSun(String substring) {
		this.sun =  floatFromString(substring);
	}
	public void setN(String substring) {
		this.n = intFromString(substring, -9999);
	}
	public void setWw(String substring) {
		this.ww = intFromString(substring, -9999);
	}
	public void setSymbol(String substring) {
		this.symbol = substring;
	}
	public void setInterval(String val) {
		intervalStr = val;
	}
	/**
	 * store  time string in format hh:mm. Optionally correct date with timezone
	 * @param hourstr time in format hh:mm
	 */
	public void setTime(String hourstr) {
		if(date != null) try {
			this.time  = hourstr;
			date.set(Calendar.SECOND,0);
			date.set(Calendar.MINUTE,0);
			date.set(Calendar.MILLISECOND,0);
			// Only the two hour digits are used and minutes stay 0. Example: "14:00" with timezone
			// "+02:00" sets hour 14 and then adds -2, giving 12:00 GMT. Text shorter than two
			// chars throws StringIndexOutOfBoundsException, which this method does not catch.
			date.set(Calendar.HOUR_OF_DAY,Integer.parseInt(	hourstr.substring(0, 2)  ) );

			if(timezone != null) {
				date.add(Calendar.HOUR, timezoneStringToInt(timezone));
			}
		} catch (NumberFormatException e) {
			Log.e("WeatherHour", "Error parsing ", e);
		}
		else this.time = hourstr;

	}
	/**
	 * Unlike WeatherDay's version, this one checks for null, and null yields -9999.
	 */
	static float floatFromString(String substring) {
		float result = -9999;
		try {
			if(substring != null && !substring.equals("-") && !"-9999".equals(substring)  ) 
				result = Float.parseFloat(substring);
		} catch (NumberFormatException e) {}
		return result;
	}

	/**
	 * Null text throws NullPointerException from text.equals, so callers must pass non-null text.
	 */
	private static int intFromString(String text, int defValue) {
		int result = defValue;
		try {
			if(!text.equals("-") && !"-9999".equals(text)) result = Integer.parseInt(text);
		} catch (NumberFormatException e) {}
		return result;
	}

	/**
	 * Only does work for an object built without a date: it parses time as a full date-time in
	 * GMT. On failure it logs and returns null, and the next call tries again.
	 */
	public Calendar date() {
		if(date == null)
			try {
				date = WeatherDay.String2DateTime(time, sGmtTimeZone);
			} catch (IndexOutOfBoundsException e) {
	        } catch (ParseException e)
	        {
	        	Log.e("WeatherHour", "Error parsing " + time);
	        }
		return date;
	}

	/**
	 * Parses intervalStr on first use and caches it in interval. While the string is null or not
	 * an integer, the result is -9999 and later calls try again.
	 */
	public int getInterval() {
		int result = -9999;
		if (interval == -9999) try {
			if(intervalStr != null) {
				result = interval = Integer.valueOf(intervalStr);
			}
		} catch (NumberFormatException e ) {}
		else result = interval;
		return result;
	}
	public CharSequence getSymbol() {

		return symbol;
	}

	/**
	 * Moves back half the interval, which is treated as seconds. 3600 gives -1,800,000 ms, 30
	 * minutes earlier. Without a parsed interval (-9999) the midpoint is the date itself. The
	 * result is cached and not updated by later setTime calls.
	 */
	public Calendar getMidDate() {
		if(midtime == null) {
			try {
				midtime = (Calendar) date().clone();
				if (this.getInterval() != -9999)
					midtime.add(Calendar.MILLISECOND, -(( this.getInterval() * 1000) / 2) );
			} catch (java.lang.NullPointerException e) {
				// Reached when date() returns null; midtime stays null, so the next call tries
				// again.
				final String msg = e +" in getMidDate(): can not determine date correctly"; 
				Log.e("WeatherHour", msg);
			}
		}
		return midtime;
	}
	/**
	 * Converts an offset such as "+02:00" into the hours to add to local time to reach GMT. It
	 * drops a leading '+' and everything from ':' on, then flips the sign, so "+02:00" gives -2
	 * and "-05:00" gives 5. Empty text gives 0 without logging; other unparseable text is logged
	 * and also gives 0.
	 */
	static int timezoneStringToInt(String timzoneStr) {
		int result = 0;
		String timezoneSubstr = timzoneStr; 
		if(timzoneStr.indexOf('+') == 0) 
			timezoneSubstr = timzoneStr.substring(1, timzoneStr.length() );
		try { 
			if (timezoneSubstr.indexOf(':') != -1) 
				timezoneSubstr = timezoneSubstr.substring(0, timezoneSubstr.indexOf(':') );
            if(!timezoneSubstr.equals("+00"))
			result = - Integer.parseInt(timezoneSubstr);
		} catch (NumberFormatException e)
		{
			if(timzoneStr.length() > 0) 
				Log.e("WeatherHour","NumberFormatException timezone >"+ timezoneSubstr +"<", e);
		}
		return result;
	}

}
