/*
 * Holds one forecast interval parsed from text: a time set by setDateTime, a length in seconds set
 * by setInterval, and weather values set by per-field setters. Wind direction, speed, sunshine and
 * symbol are kept as ints, so decimal text such as "12.5" fails Integer.parseInt and becomes
 * -9999, the shared missing marker. getMidDate steps back half the interval from datetime and
 * caches the result.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.text.ParseException;
import java.util.Calendar;

public class WeatherInterval {

	private int ww, n;
	private int dd;
	private float tt;
	private int ff;
	private float prrr;
	private float rrr;
	private int symbol;
	private int sun;
	private Calendar starttime;
	private Calendar datetime;
	private Calendar midtime;
	private int interval;

	/**
	 * interval is not set here, so it stays 0 until setInterval runs, and getMidDate then returns
	 * datetime unchanged.
	 */
	public WeatherInterval() {
		ww = n = -9999;
		dd = -9999;
		ff = -9999;
		symbol = -9999;
		sun = -9999;
		tt = prrr = rrr = -9999;
	}
	@Override
	public String toString() {
			  final StringBuilder result = new StringBuilder();
			  final String newLine =  System.getProperty("line.separator");
			  
			  result.append( this.getClass().getName() );
			  result.append( " Object {" ).append(newLine);
			  result.append( " starttime: ").append( starttime != null ? starttime.getTime() : starttime );
			  result.append( " datetime: ").append( datetime != null ? datetime.getTime() : datetime );
			  result.append( " midtime: ").append(  midtime != null ? midtime.getTime() : midtime );
			  result.append( " interval: ").append(interval);
			  result.append( " tt: ").append(tt);
			  result.append( " ww: ").append(ww);
			  result.append( " n: ").append(n);
			  result.append( " dd: ").append(dd);
			  result.append( " prrr: ").append(prrr);
			  result.append( " rrr: ").append(rrr);
			  result.append( " sun: ").append(sun);
			  result.append( " n: ").append(n);
			  result.append( " ww: ").append(ww);
			  result.append( " symbol: ").append(symbol);
			  result.append( " sun: ").append(sun);
			  result.append("}");
			  
			  return result.toString();
		}	
	/**
	 * On failure the error is logged and datetime keeps its previous value, which is null on a
	 * fresh instance.
	 */
	public void setDateTime(String from) {
		try {
			datetime = WeatherDay.String2DateTime(from, WeatherDay.gmtTimeZone());
		} catch (ParseException e) {
			Log.e("WeatherInterval", "Error parsing " + from);
		}
	}
	/**
	 * Needs setDateTime to have succeeded first, since datetime is cloned. Example: interval 10800
	 * subtracts 5,400,000 ms, which is 1.5 hours. Later setDateTime or setInterval calls do not
	 * clear the cache.
	 */
	public Calendar getMidDate() {
		if(midtime == null) {
			midtime = (Calendar) datetime.clone();
			midtime.add(Calendar.MILLISECOND, -(( this.getInterval() * 1000) / 2) );
		}
		return midtime;
	}

	public void setInterval(String value) {
		interval  =  intFromString(value);

	}
	public void setTt(String value) {
		tt  =  floatFromString(value);
	}
	public void setWw(String value) {
		ww  =  intFromString(value);
	}
	public void setN(String value) {
		n =  intFromString(value);
	}
	public void setDd(String value) {
		dd =  intFromString(value);
	}
	public void setFf(String value) {
		ff =  intFromString(value);
	}
	
	public void setPrrr(String value) {
		prrr =  floatFromString(value);
	}
	public void setRrr(String value) {
		rrr =  floatFromString(value);
	}
	public void setSymbol(String substring) {
		symbol =  intFromString(substring);
	}
	public void setSun(String value) {
		sun =  intFromString(value);
	}
	public int getInterval() {
		return interval;
	}
	public int getSymbol() {
		return symbol;
	}
	/**
	 * Both parsers here call a method on their argument, so null input throws NullPointerException
	 * rather than yielding -9999.
	 */
	private static float floatFromString(String substring) {
		float result = -9999;
		try {
			if(!substring.equals("-") && !"-9999".equals(substring)) 
				result = Float.parseFloat(substring);
		} catch (NumberFormatException e) {}
		return result;
	}
	private static int intFromString(String substring) {
		int result = -9999;
		try {
			if (!substring.equals("-") && !"-9999".equals(substring)) 
				result = Integer.parseInt(substring);
		} catch (NumberFormatException e) {}
		return result;
	}

}
