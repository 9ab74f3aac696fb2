/*
 * Reads a forecast XML stream with the Android pull parser and builds a Forecast from its day,
 * hour or unit, interval and lastObs elements by copying each recognised attribute into the
 * matching model setter. The parse loop dispatches on element names and hands each element to a
 * private helper that walks its attributes, while unknown elements and attributes are passed over.
 * A days element switches the instance into a new-format mode that changes how hours are dated and
 * how sunrise and sunset are stored. That flag, the error text, the location and the user data
 * live in fields, so they persist on the instance between calls to parse. When nothing usable was
 * parsed, parse returns the text of a Message element, or null, instead of the Forecast.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherDay;
import com.mg.framework.talnelio.model.WeatherHour;
import com.mg.framework.talnelio.model.WeatherInterval;
import com.mg.framework.talnelio.model.WeatherLastObservation;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ForecastParser implements BaseParser {
	/**
	 * Location and user data are set unchanged on every Forecast built by parse; both stay null
	 * with the no-argument constructor.
	 */
	private Location location = null;
	/**
	 * Holds the text of the latest Message element; inError is true only between its start and end
	 * tags, so only TEXT events inside it are captured.
	 */
	private String errorMessage= null;
	private boolean inError = false;
	private Object mUserData = null;
	/**
	 * Set when a days element is seen and never cleared, so a later parse call on the same
	 * instance starts in new-format mode.
	 */
	private boolean newFormat = false;
	
	private final TimeZone utc = TimeZone.getTimeZone("GMT");

	
	public ForecastParser() {
		
	}
	
	public ForecastParser( Location location, Object userData ) {
		this.location = location;
		mUserData = userData;
	}
	
	/**
	 * Copies the current start tag's attributes into hour, switching on the first character to
	 * narrow the name comparisons; both ffmax and ffg feed setFfmax, and a repeated attribute
	 * overwrites the earlier value.
	 */
	private void parseHour( XmlPullParser parser, WeatherHour hour ) {
		String atrname;
		
		int count = parser.getAttributeCount();
			
		for (int i=0; i< count ; i++) {
			atrname = parser.getAttributeName(i);
			// Names whose first letter or full spelling match no case fall through with no effect.
			switch(atrname.charAt(0)) {
			case 'p':
				if ("prrr".equals(atrname))				hour.setPrrr( parser.getAttributeValue(i) );
				else if ("ppp".equals(atrname))			hour.setPpp( parser.getAttributeValue(i) );
				break;
			case 'r':
				if ("rrr".equals(atrname))				hour.setRrr( parser.getAttributeValue(i) );
				else if ("rrrh".equals(atrname))		hour.setRrrh( parser.getAttributeValue(i) );
				break;
			case 'n':
				if ("n".equals( atrname ))				hour.setN( parser.getAttributeValue(i) );
				break;
			case 'd':
				if ("dd".equals( atrname ))				hour.setDd( parser.getAttributeValue(i) );
				break;
			case 'f':
				if ("ff".equals( atrname ))				hour.setFf( parser.getAttributeValue(i) );
				else if ( "ffmax".equals(atrname) || "ffg".equals(atrname) ) hour.setFfmax( parser.getAttributeValue(i) );
				break;
			case 'i':
				if ("interval".equals( atrname ))		hour.setInterval( parser.getAttributeValue(i) );
				break;
			case 'w':
				if ("ww".equals( atrname ))				hour.setWw( parser.getAttributeValue(i) );
				break;
			case 's':
				if ("symbol".equals( atrname ))			hour.setSymbol( parser.getAttributeValue(i) );
				else if ("sun".equals( atrname ))		hour.setSun( parser.getAttributeValue(i) );
				break;
			case 't':
				if ("time".equals( atrname ))			hour.setTime( parser.getAttributeValue(i) );
				else if ("tt".equals( atrname  ))		hour.setTt( parser.getAttributeValue(i) );
				else if ("td".equals( atrname  ))		hour.setTd( parser.getAttributeValue(i) );
				break;
			}
		}
	}
	
	/**
	 * Copies the day element's attributes into day; night values accept both the long spelling and
	 * the _n spelling, so symbolNight and symbol_n both reach setSymbolNight.
	 */
	private void parseDay( XmlPullParser parser, WeatherDay day ) {
		String atrname;
		
		int count = parser.getAttributeCount();
		for (int i=0; i< count; i++) {
			atrname = parser.getAttributeName(i);
			switch( atrname.charAt(0) ) {
			case 'd':
				if ("date".equals(atrname))				day.setDatestring( parser.getAttributeValue(i) );
				else if ("dd".equals(atrname))			day.setDd( parser.getAttributeValue(i) );
				else if ("ddNight".equals(atrname))		day.setDdNight( parser.getAttributeValue(i) );
				break;
			case 's':
				// In the new format sunrise and sunset arrive as epoch seconds and are stored as
				// UTC strings, so 0 becomes 1970-01-01T00:00Z; in the old format the raw value is
				// stored.
				if ("sunset".equals(atrname)) {
					if (newFormat)						day.setSunset( toRfc3339String(utc, parser.getAttributeValue(i)));
					else								day.setSunset( parser.getAttributeValue(i) );
				}
				else if ("sunrise".equals(atrname)) {
					if ( newFormat )					day.setSunrise( toRfc3339String(utc, parser.getAttributeValue(i)));
					else 								day.setSunrise( parser.getAttributeValue(i) );
				}
				else if ("symbol".equals(atrname))		day.setSymbol( parser.getAttributeValue(i) );
				else if ("symbolNight".equals(atrname) || "symbol_n".equals(atrname))	day.setSymbolNight( parser.getAttributeValue(i) );
				else if ("sun".equals(atrname))			day.setSun( parser.getAttributeValue(i) );
				break;
			case 'n':
				if ("n".equals(atrname))				day.setN( parser.getAttributeValue(i) );
				else if ("n_n".equals(atrname))			day.setNNight( parser.getAttributeValue(i) );
				break;
			case 'f':
				if ("ff".equals(atrname))				day.setFf( parser.getAttributeValue(i) );
				else if ("ffg".equals(atrname))			day.setFfmax( parser.getAttributeValue(i) );
				else if ("ffNight".equals( atrname ) || "ff_n".equals( atrname ) ) day.setFfNight( parser.getAttributeValue(i) );
				else if ("ffgNight".equals( atrname ) || "ffg_n".equals(atrname))  day.setFfmaxNight (parser.getAttributeValue(i) );
				break;
			case 'p':
				if ("prrr_n".equals(atrname))			day.setPrrrNight( parser.getAttributeValue(i) );
				else if ("prrr".equals(atrname))		day.setPrrr( parser.getAttributeValue(i) );
				break;
			case 'r':
				if ("rrrNight".equals(atrname) || "rrr_n".equals( atrname))  day.setRrrNight( parser.getAttributeValue(i) );
				else if ("rrr".equals(atrname))			day.setRrr( parser.getAttributeValue(i) );
				break;
			case 'u':
				if ("uvi".equals(atrname))				day.setUvi( parser.getAttributeValue(i) );
				else if ("uvic".equals(atrname))		day.setUvic( parser.getAttributeValue(i) );
				break;
			case 't':
				if ("tx".equals(atrname)) 				day.setTx( parser.getAttributeValue(i) );
				else if ( "timezone".equals(atrname)) 	day.setTimezone( parser.getAttributeValue(i) );
				else if ("tn".equals(atrname))			day.setTn( parser.getAttributeValue(i) );
				break;
			case 'w':
				if ("ww".equals(atrname))				day.setWw( parser.getAttributeValue(i) );
				else if ("ww_n".equals(atrname))		day.setWwNight( parser.getAttributeValue(i) );
				break;
			}
		}
	}
	
	/**
	 * Copies last-observation attributes through one if-else chain; stationId and unmatched names
	 * leave the observation unchanged.
	 */
	private void parseObs( XmlPullParser parser, WeatherLastObservation lastObs ) {
		String atrname;
		
		int count = parser.getAttributeCount();
		
		for (int i=0; i< count; i++) {
			atrname = parser.getAttributeName(i);
			if ("datetime".equals(atrname))			lastObs.setDate( parser.getAttributeValue(i) );
			else if ("tt".equals(atrname))			lastObs.setTt( parser.getAttributeValue(i) );
			else if ("td".equals(atrname))			lastObs.setTd( parser.getAttributeValue(i) );
			else if ("dd".equals(atrname))			lastObs.setDd( parser.getAttributeValue(i) );
			else if ("ff".equals(atrname))			lastObs.setFf( parser.getAttributeValue(i) );
			else if ("ffmax".equals(atrname) || "ffg".equals(atrname))			lastObs.setFfmax( parser.getAttributeValue(i) );
			else if ("rrr".equals(atrname))			lastObs.setRrr( parser.getAttributeValue(i) );
			else if ("rrrh".equals(atrname))		lastObs.setRrrh( parser.getAttributeValue(i) );
			else if ("n".equals(atrname))			lastObs.setN( parser.getAttributeValue(i) );
			else if ("ww".equals(atrname))			lastObs.setWw( parser.getAttributeValue(i) );
			else if ("ppp".equals(atrname))			lastObs.setPpp( parser.getAttributeValue(i) );
			else if ("symbol".equals(atrname))		lastObs.setSymbol( parser.getAttributeValue(i) );
			else if ("stationId".equals(atrname))	continue;
		}
	}
	
	/**
	 * Copies interval attributes the same way, with unmatched names ignored.
	 */
	private void parseInterval( XmlPullParser parser, WeatherInterval interval ) {
		String atrname;
		
		int count = parser.getAttributeCount();
		
		for (int i=0; i< count; i++) {
			atrname = parser.getAttributeName(i);
			if ("datetime".equals(atrname))			interval.setDateTime( parser.getAttributeValue(i) );
			else if ("tt".equals(atrname))			interval.setTt( parser.getAttributeValue(i) );
			else if ("interval".equals(atrname))	interval.setInterval( parser.getAttributeValue(i) );
			else if ("n".equals(atrname))			interval.setN( parser.getAttributeValue(i) );
			else if ("ww".equals(atrname))			interval.setWw( parser.getAttributeValue(i) );
			else if ("dd".equals(atrname))			interval.setDd( parser.getAttributeValue(i) );
			else if ("ff".equals(atrname))			interval.setFf( parser.getAttributeValue(i) );
			else if ("prrr".equals(atrname))		interval.setPrrr( parser.getAttributeValue(i) );
			else if ("rrr".equals(atrname))			interval.setRrr( parser.getAttributeValue(i) );
			else if ("symbol".equals(atrname))		interval.setSymbol( parser.getAttributeValue(i) );
			else if ("sun".equals(atrname))			interval.setSun( parser.getAttributeValue(i) );
		}
	}
	
	
	/**
	 * Runs one pass over the stream, collecting days, hours and intervals into local lists that
	 * are attached to the Forecast after the loop, so results gathered before a parse error are
	 * still returned.
	 */
	@Override
	public Object parse( InputStream in ) {
		// Typed as Object because the final check may replace the Forecast with the error text or
		// null.
		Object result = new Forecast();
		Forecast forecast = (Forecast)result;
		String element;
		WeatherDay weatherDay;
		WeatherHour weatherHour;
		WeatherLastObservation weatherLastObs;
		WeatherInterval weatherInterval;

		List<WeatherDay> daysList = new ArrayList<WeatherDay>(16);
		List<WeatherHour> hourList = new ArrayList<WeatherHour>(24);
		List<WeatherInterval> intervalList = new ArrayList<WeatherInterval>(8);


		
		try {
			XmlPullParser parser = Xml.newPullParser();
			if ( parser != null ) {
				parser.setInput(in, null);
				int eventType = parser.getEventType();
			
				while( eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						element = parser.getName();
						// An hour or unit element is tied to the most recently added day, which
						// decides its calendar and timezone.
						if ( "unit".equals(element) || "hour".equals(element) ) {
							// hourly forecast
							WeatherDay wd = null;
							// Walks to the end of the list so wd ends up as the last day added, or
							// stays null when no day has been seen yet.
							ListIterator<WeatherDay> i = daysList.listIterator();
	 						try {
								while ( i.hasNext() ) {
									wd = i.next();
								}
							} catch (NoSuchElementException e) {
								// do nothing if we did not encounter
								// a first <day> tag or hourly forecast.
							}

							// in the old format, use the date of the last day,
							// or the current date if no day tag was received yet
							Calendar cal = null;
							// In the new format cal stays null, so the hour is built without a day
							// calendar.
							if (!newFormat) {
								if (wd != null) cal = wd.date();
								else cal = Calendar.getInstance();
							}
							
							// The timezone comes from the last day when there is one, otherwise
							// null.
							weatherHour = new WeatherHour( cal,
											wd != null ? wd.getTimezone() : null );
							// add hour to list only if we've received
							// a day tag or if we're parsing new format, which does not provide
							// day information at hourly data
							if ( newFormat || wd != null )
								hourList.add( weatherHour );
							// The hour is already in the list when its attributes are filled in,
							// which is fine because the list holds the same object; in the old
							// format an hour before any day is filled in but not added.
							parseHour( parser, weatherHour );
						}
						else if ( "days".equals(element) ) newFormat = true;
						else if ( "day".equals(element) ) {
							// The day is complete before it is appended, so a following hour sees
							// it as the last day.
							weatherDay = new WeatherDay();
							parseDay( parser, weatherDay );
							daysList.add( weatherDay );
						}
						else if ( "lastObs".equals(element) ) {
							weatherLastObs = new WeatherLastObservation();
							parseObs( parser, weatherLastObs );
							// Each lastObs replaces the previous one, so only the last observation
							// is kept.
							forecast.setLastObservation(weatherLastObs);
						}
						else if ( "interval".equals(element) ) {
							weatherInterval = new WeatherInterval();
							parseInterval( parser, weatherInterval );
							intervalList.add( weatherInterval );
						}
						else if ("Message".equals(element)) {
							// Resets the text to empty, so a Message with no text still yields a
							// non-null error string.
							inError = true;
							errorMessage = new String();
						}
						break;
					case XmlPullParser.TEXT:
						// Each TEXT event overwrites the last, so if the message text comes as
						// several events, only the last fragment is kept.
						if (inError) errorMessage = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						element = parser.getName();
						if ("Message".equals(element))
							inError = false;
						break;
					}
					eventType = parser.next();
				}
				in.close();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		// Reached after a normal end and also after a swallowed IOException or
		// XmlPullParserException.
		forecast.setDays( daysList );
		forecast.setHours( hourList );
		forecast.setLocation(location);
		forecast.setData(mUserData);
		// Intervals are only set when at least one was found; otherwise the Forecast keeps its own
		// default.
		if ( intervalList != null && intervalList.size() > 0 )
			forecast.setIntervals(intervalList);
		
		// Counts as empty when there are no days, no hours and no last observation; intervals do
		// not count. For example a stream holding only <Message>Invalid key</Message> returns the
		// string "Invalid key", and an empty document returns null.
		if ( 	result == null || 
				(( forecast.getDays() == null ||  forecast.getDays().length == 0) &&
					(( forecast.getHours() == null ||  forecast.getHours().size() == 0) &&
					( forecast.getLastObs() == null)))) {
			if (errorMessage != null)  result = errorMessage;
			else result = null;
	}
		
		
		return result;
	}
	
	/**
	 * Treats fromString as seconds since the epoch, scales to milliseconds and formats to minute
	 * precision with a literal Z in the given zone; non-numeric input leaves the calendar at the
	 * current time, so the current time is formatted instead.
	 */
	public static String toRfc3339String(TimeZone utc, String fromString) {
	    Calendar cal = Calendar.getInstance(utc);
	    
	    try {
	    	long stamp = Long.parseLong(fromString);
	    	stamp *= 1000; // convert seconds to millis
	    	cal.setTimeInMillis(stamp);
		} catch (NumberFormatException e) {

		}
	    // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale.
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
	    df.setTimeZone(utc);
	    return(df.format(cal.getTime()));
	}
}
