/*
 * Reads the whole stream into memory and decodes it as one UTF-8 JSON object. For each section it
 * walks the keys of every entry and routes each key through a switch (setObs, setDay, setHour or
 * setInterval) that calls the matching setter with the value as text. Keys that no switch names
 * are skipped. The location and user data given to the constructor are set on the result, so a
 * caller can tell which request it answers.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherDay;
import com.mg.framework.talnelio.model.WeatherHour;
import com.mg.framework.talnelio.model.WeatherInterval;
import com.mg.framework.talnelio.model.WeatherLastObservation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON twin of ForecastParser (the feed asked for with json=1). The keys are the attribute names
 * of the XML new format; values may be strings or numbers ("-" or -9999 for no value, and dd, ff,
 * n, ww, symbol and sun of an interval as integers):
 * <pre>
 * {"lastObs":{"datetime":"2025-05-01T12:00:00+00:00","tt":18.5,"td":9.1,"dd":270,"ff":12,"ffmax":30,
 *             "rrr":0,"rrrh":0,"n":4,"ww":2,"ppp":1013.2,"symbol":"100000"},
 *  "days":[{"date":"2025-05-01","tx":21,"tn":9,"dd":270,"ff":12,"ffg":30,"rrr":0.2,"prrr":20,"sun":6.5,
 *           "n":4,"ww":2,"symbol":"100000","uvi":5,"uvic":3,"timezone":"+02:00",
 *           "sunrise":1746070000,"sunset":1746124000,    (epoch seconds)
 *           "symbol_n":"200000","dd_n":180,"ff_n":5,"ffg_n":15,"rrr_n":0,"prrr_n":10,"n_n":2,"ww_n":0}],
 *  "hours":[{"time":"2025-05-01T13:00Z","interval":3600,"tt":19,"td":9,"dd":270,"ff":12,"ffmax":28,
 *            "rrr":0,"rrrh":0,"prrr":10,"ppp":1013,"sun":60,"n":4,"ww":2,"symbol":"100000"}],
 *  "intervals":[{"datetime":"2025-05-01T18:00Z","interval":21600,"tt":17,"ww":2,"n":4,"dd":270,"ff":12,
 *                "prrr":10,"rrr":0,"symbol":100000,"sun":2}],
 *  "message":"text"}                                     (instead of data, on an error)
 * </pre>
 * Times are UTC. parse returns the Forecast when it holds days, hours or a last observation,
 * else the message text, else null.
 */
public class ForecastJsonParser implements BaseParser {
	/**
	 * Stays null with the no-argument constructor, and the Forecast then carries no location.
	 */
	private Location location = null;
	private Object mUserData = null;
	/**
	 * Used only to turn the epoch seconds of sunrise and sunset into text.
	 */
	private final TimeZone utc = TimeZone.getTimeZone("GMT");

	public ForecastJsonParser() {
	}

	public ForecastJsonParser( Location location, Object userData ) {
		this.location = location;
		mUserData = userData;
	}

	public Object getData() {
		return mUserData;
	}

	@Override
	public Object parse( InputStream in ) {
		Forecast forecast = new Forecast();
		String errorMessage = null;
		List<WeatherDay> daysList = new ArrayList<WeatherDay>(16);
		List<WeatherHour> hourList = new ArrayList<WeatherHour>(24);
		List<WeatherInterval> intervalList = new ArrayList<WeatherInterval>(8);

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int numRead;
			// The whole body is collected first because JSONObject is built from a String.
			while ( (numRead = in.read(buffer)) != -1 )
				bytes.write(buffer, 0, numRead);
			in.close();
			// Decoding all the bytes at once means a multi-byte character split across two
			// 4096-byte reads still comes out whole.
			JSONObject root = new JSONObject(bytes.toString("UTF-8"));

			// Read even when data follows, but it is only returned when the data sections give
			// nothing.
			errorMessage = root.optString("message", null);
			JSONObject obs = root.optJSONObject("lastObs");
			if ( obs != null ) {
				WeatherLastObservation lastObs = new WeatherLastObservation();
				for (Iterator<String> k = obs.keys(); k.hasNext(); ) {
					String key = k.next();
					// getString turns numbers into text, so 270 reaches the setter as "270" and
					// 18.5 as "18.5"; the setters see the same form whether the feed sent a string
					// or a number.
					setObs( lastObs, key, obs.getString(key) );
				}
				forecast.setLastObservation( lastObs );
			}
			JSONArray days = root.optJSONArray("days");
			// The null test in the loop condition makes a missing array run no iterations.
			for (int i = 0; days != null && i < days.length(); i++) {
				// An element that is not an object throws JSONException, which also skips every
				// later section.
				JSONObject o = days.getJSONObject(i);
				WeatherDay day = new WeatherDay();
				for (Iterator<String> k = o.keys(); k.hasNext(); ) {
					String key = k.next();
					setDay( day, key, o.getString(key) );
				}
				daysList.add( day );
			}
			JSONArray hours = root.optJSONArray("hours");
			for (int i = 0; hours != null && i < hours.length(); i++) {
				JSONObject o = hours.getJSONObject(i);
				// full date-times as in the XML new format, so no day calendar
				WeatherHour hour = new WeatherHour( null, null );
				for (Iterator<String> k = o.keys(); k.hasNext(); ) {
					String key = k.next();
					setHour( hour, key, o.getString(key) );
				}
				hourList.add( hour );
			}
			JSONArray intervals = root.optJSONArray("intervals");
			for (int i = 0; intervals != null && i < intervals.length(); i++) {
				JSONObject o = intervals.getJSONObject(i);
				WeatherInterval interval = new WeatherInterval();
				for (Iterator<String> k = o.keys(); k.hasNext(); ) {
					String key = k.next();
					setInterval( interval, key, o.getString(key) );
				}
				intervalList.add( interval );
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}

		// as ForecastParser: whatever was collected before an error is kept
		forecast.setDays( daysList );
		forecast.setHours( hourList );
		forecast.setLocation( location );
		// The caller's userData comes back on the result through getData.
		forecast.setData( mUserData );
		// An empty or missing intervals section leaves setIntervals uncalled.
		if ( intervalList.size() > 0 )
			forecast.setIntervals( intervalList );

		// Intervals do not count here. Example: {"message":"not found"} returns "not found"; a
		// feed with only intervals and no message returns null.
		if ( ( forecast.getDays() == null || forecast.getDays().length == 0 ) && !forecast.hasHours()
				&& forecast.getLastObs() == null )
			return errorMessage;
		return forecast;
	}

	/**
	 * The four setters share one pattern: a key with no case falls through and is ignored.
	 */
	private void setObs( WeatherLastObservation o, String key, String v ) {
		switch (key) {
		case "datetime":	o.setDate(v); break;
		case "tt":			o.setTt(v); break;
		case "td":			o.setTd(v); break;
		case "dd":			o.setDd(v); break;
		case "ff":			o.setFf(v); break;
		case "ffmax":		o.setFfmax(v); break;
		case "rrr":			o.setRrr(v); break;
		case "rrrh":		o.setRrrh(v); break;
		case "n":			o.setN(v); break;
		case "ww":			o.setWw(v); break;
		case "ppp":			o.setPpp(v); break;
		case "symbol":		o.setSymbol(v); break;
		}
	}

	private void setDay( WeatherDay d, String key, String v ) {
		switch (key) {
		case "date":		d.setDatestring(v); break;
		case "tx":			d.setTx(v); break;
		case "tn":			d.setTn(v); break;
		case "dd":			d.setDd(v); break;
		case "ff":			d.setFf(v); break;
		// The day's gust key is ffg, yet it goes to setFfmax, the field that observations and
		// hours fill from ffmax; ffg_n likewise goes to setFfmaxNight.
		case "ffg":			d.setFfmax(v); break;
		case "rrr":			d.setRrr(v); break;
		case "prrr":		d.setPrrr(v); break;
		case "sun":			d.setSun(v); break;
		case "n":			d.setN(v); break;
		case "ww":			d.setWw(v); break;
		case "symbol":		d.setSymbol(v); break;
		case "uvi":			d.setUvi(v); break;
		case "uvic":		d.setUvic(v); break;
		case "timezone":	d.setTimezone(v); break;
		// These two values alone are not stored as given; they pass through
		// ForecastParser.toRfc3339String with the UTC zone.
		case "sunrise":		d.setSunrise( ForecastParser.toRfc3339String(utc, v) ); break;
		case "sunset":		d.setSunset( ForecastParser.toRfc3339String(utc, v) ); break;
		case "symbol_n":	d.setSymbolNight(v); break;
		case "dd_n":		d.setDdNight(v); break;
		case "ff_n":		d.setFfNight(v); break;
		case "ffg_n":		d.setFfmaxNight(v); break;
		case "rrr_n":		d.setRrrNight(v); break;
		case "prrr_n":		d.setPrrrNight(v); break;
		case "n_n":			d.setNNight(v); break;
		case "ww_n":		d.setWwNight(v); break;
		}
	}

	private void setHour( WeatherHour h, String key, String v ) {
		switch (key) {
		// Hours name their time "time", while the observation and intervals use "datetime".
		case "time":		h.setTime(v); break;
		case "interval":	h.setInterval(v); break;
		case "tt":			h.setTt(v); break;
		case "td":			h.setTd(v); break;
		case "dd":			h.setDd(v); break;
		case "ff":			h.setFf(v); break;
		case "ffmax":		h.setFfmax(v); break;
		case "rrr":			h.setRrr(v); break;
		case "rrrh":		h.setRrrh(v); break;
		case "prrr":		h.setPrrr(v); break;
		case "ppp":			h.setPpp(v); break;
		case "sun":			h.setSun(v); break;
		case "n":			h.setN(v); break;
		case "ww":			h.setWw(v); break;
		case "symbol":		h.setSymbol(v); break;
		}
	}

	private void setInterval( WeatherInterval w, String key, String v ) {
		switch (key) {
		case "datetime":	w.setDateTime(v); break;
		case "interval":	w.setInterval(v); break;
		case "tt":			w.setTt(v); break;
		case "ww":			w.setWw(v); break;
		case "n":			w.setN(v); break;
		case "dd":			w.setDd(v); break;
		case "ff":			w.setFf(v); break;
		case "prrr":		w.setPrrr(v); break;
		case "rrr":			w.setRrr(v); break;
		// An integer symbol such as 100000 arrives here as the text "100000".
		case "symbol":		w.setSymbol(v); break;
		case "sun":			w.setSun(v); break;
		}
	}
}
