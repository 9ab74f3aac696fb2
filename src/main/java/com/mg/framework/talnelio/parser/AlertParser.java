/*
 * Reads an XML alert feed with a pull parser into a CityAlert that carries the location and user
 * data given to the constructor. An "alerts" start tag sets the result's id and update time. Each
 * "alert" start tag builds the current Alert from its attributes, and the matching end tag keeps
 * it only if it ends after the time the parser was constructed. Reading or XML errors make the
 * result null. The list, result and current alert live in fields, so each instance suits one
 * stream.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Alert;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlertParser implements BaseParser {
	/**
	 * All parsed times are read as GMT, whatever the device time zone is.
	 */
	private final static TimeZone gmt=TimeZone.getTimeZone("GMT");
	private final List<Alert> alertlist=new ArrayList<Alert>();
	private CityAlert result=new CityAlert();
	private Alert current;
	/**
	 * Set once, when the parser is constructed. Alerts ending at or before this moment are
	 * dropped.
	 */
	private final Calendar filterTime;
	
	public AlertParser(Location location, Object userdata){
		result.setLocation(location);
		result.setData(userdata);
		filterTime=Calendar.getInstance();
	}
	
	/**
	 * Reads the "yyyy-mm-dd hh:mm" layout by fixed offsets; the date part is required and the time
	 * part is optional. For an hour field of 14 the code sets PM and HOUR 2.
	 */
	private static Calendar string2Date(String in) {
		Calendar result = Calendar.getInstance();
		
		int len = in.length();
		result.setTimeZone(gmt);
		// parse date/time in format yyyy-mm-dd hh:mm
		result.set(Calendar.YEAR, Integer.parseInt(in.substring(0, 4)));
		result.set(Calendar.DAY_OF_YEAR, 0);
		int month = Integer.parseInt(in.substring(5, 7));
		// Calendar.MONTH counts from zero, so "03" becomes index 2; a month of "00" stays 0
		// instead of going negative.
		if(month > 0){
			month--;
		}
		result.set(Calendar.MONTH, month);
		int dayOfMonth = Integer.parseInt(in.substring(8, 10));
		result.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// The time fields are cleared first, so a string with only a date gives midnight.
		result.clear(Calendar.MILLISECOND);
		result.clear(Calendar.HOUR_OF_DAY);
		result.clear(Calendar.MINUTE);
		result.clear(Calendar.SECOND);

		// Only errors in the time part are swallowed here; a non-numeric year, month or day throws
		// out of this method.
		try {
			int hours;
			if (len >= 13)
				hours = Integer.parseInt(in.substring(11, 13));
			else
				hours = 0;

			if (hours > 12) {
				hours -= 12;
				result.set(Calendar.AM_PM, Calendar.PM);
			} else
				result.set(Calendar.AM_PM, Calendar.AM);

			result.set(Calendar.HOUR, hours);
			result.clear(Calendar.MINUTE);

			int minutes;
			if (len >= 16)
				minutes = Integer.parseInt(in.substring(14, 16));
			else
				minutes = 0;
			result.set(Calendar.MINUTE, minutes);
		} catch (NumberFormatException nfe) {
		}
		
		return result;
	}
	
	/**
	 * Returns null when the string is too short to hold the date part; a NumberFormatException
	 * still propagates.
	 */
	private static Calendar saveString2Date(String in){
		Calendar cal = null;
		try{
			cal=string2Date(in);
		}catch (IndexOutOfBoundsException f){
		}
		return cal;
	}
	
	/**
	 * Falls back to def for null or non-numeric text, because Integer.parseInt throws
	 * NumberFormatException for both.
	 */
	private static int saveInteger(String in, int def){
		int retVal=def;
		try{
			retVal=Integer.parseInt(in);
		}catch(NumberFormatException nfe){
		}
		return retVal;
	}
	
	@Override
	public Object parse(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			if (parser == null) {
				throw new IllegalArgumentException("Could not create parser");
			}
			// A null encoding lets the pull parser work out the encoding from the stream.
			parser.setInput(in, null);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();					
					if ("alert".equals(tag)) {
						int max = parser.getAttributeCount();
						Calendar start=null; 
						Calendar end=null; 
						// -1 stands for a type or severity that is absent or unparsable.
						int type=-1;
						int severity=-1;
						for (int i = 0; i < max; i++) {
							String name = parser.getAttributeName(i);
							if ("start".equals(name)) {
								start = string2Date(parser.getAttributeValue(i));
							} else if ("end".equals(name)) {
								// Uses the tolerant variant, so an end value too short to parse
								// counts as absent and takes the 72-hour default.
								end = saveString2Date(parser.getAttributeValue(i));
							} else if ("type".equals(name)) {
								type = saveInteger(parser.getAttributeValue(i), type);
							} else if ("severity".equals(name)) {
								severity = saveInteger(parser.getAttributeValue(i), severity);
							} 
						}
						// Without an end attribute the alert lasts 72 hours from its start. Without a
						// start as well it has no time and is skipped.
						if (end==null){
							// This break leaves only the switch; current stays null, so the
							// matching end tag adds nothing.
							if (start==null)
								break;
							end=(Calendar) start.clone();
							// A start at 10:00 gives an end at 10:00 three days later.
							end.add(Calendar.HOUR_OF_DAY, 72);
						}
						current=new Alert("","","",start,end);
						current.setSeverity(severity);
						current.setType(type);
					}else if (tag.equals("alerts")) {
						//load alertData information (lid and updated)
						int max = parser.getAttributeCount();
						for (int i = 0; i < max; i++) {
							String name = parser.getAttributeName(i);
							if ("lid".equals(name)) {
								try {
									int value = Integer.parseInt(parser
											.getAttributeValue(i));
									result.setId(value);
								} catch (NumberFormatException nfe) {
								}
							} else if ("updated".equals(name)) {
								result.setUpdated(string2Date(parser
										.getAttributeValue(i)));
							} 
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if ("alert".equals(tag) && current != null) {
						// The check is strict, so an alert ending exactly at the filter time is
						// dropped.
						if (current.getEnd().after(filterTime)){
							alertlist.add(current);
						}
						current=null;
					}
					break;
				}
				event = parser.next();
			}
		} catch (IOException e) {
			// On failure the result is discarded, but the finally block still closes the stream.
			result = null;
		} catch (XmlPullParserException e) {
			result = null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// setAlerts is called only when at least one alert survived the filter.
		if (result!=null && !alertlist.isEmpty()){
			result.setAlerts(alertlist.toArray(new Alert[alertlist.size()]));
		}
		return result;
	}
}
