package de.evveza.parser;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedFetcher;
import com.mg.framework.talnelio.parser.BaseParser;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;
import de.evveza.Warning;
import de.evveza.model.WarningSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the warnings of the poll service: those of one warning area
 * (AlertsProPollService.php?method=getWarningsForArea&areaID=..&language=..) or of a point
 * (AlertsProUrlBuilder.nearestAlert). The reply:
 * <pre>
 * {"lastUpdate":1746100000,                                       (epoch seconds)
 *  "warnings":[{"type":2,"level":3,                                (Warning type code 0-12, level 1-6)
 *               "dtgStart":1746100000,"dtgEnd":1746140000,         (epoch seconds)
 *               "longDescription":"...","altMin":0,"altMax":0,     (metres, 0/0 for none)
 *               "center":"2"}]}                                    (issuing centre)
 * </pre>
 * Each warning keeps the same object as its JSON form (AreaWarningSet.getJSONObject).
 */
public class WarningsForArea implements BaseParser {

	/**
	 * Blocking; null on failure.
	 */
	public static WarningSet getWarnings(String areaId, String language) {
		try {
			return getWarningsFromUrl(AlertsProUrlBuilder.alertsPollService("getWarningsForArea") + "&areaID=" + URLEncoder.encode(areaId, "UTF-8")
					+ "&language=" + language);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Blocking; null on failure.
	 */
	public static WarningSet getWarningsFromUrl(String url) {
		Object result = new FeedFetcher(null).feedFetcherSynron(url, new WarningsForArea());
		return result instanceof WarningSet ? (WarningSet) result : null;
	}

	@Override
	public Object parse(InputStream in) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int numRead;
			while ((numRead = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, numRead);
			}
			in.close();
			JSONObject root = new JSONObject(bytes.toString("UTF-8"));
			JSONArray array = root.getJSONArray("warnings");
			List<AreaWarningSet> warnings = new ArrayList<AreaWarningSet>();
			for (int i = 0; i < array.length(); i++) {
				warnings.add(new AreaWarningSet(array.getJSONObject(i).toString()));
			}
			Calendar lastUpdate = Calendar.getInstance();
			lastUpdate.setTimeInMillis(root.getLong("lastUpdate") * 1000);
			return new WarningSet(warnings, lastUpdate);
		} catch (IOException e) {
			Log.e("WarningsForArea", e + " in parse(InputStream)");
		} catch (JSONException e) {
			Log.e("WarningsForArea", e + " in parse(InputStream)");
		}
		return null;
	}

	/**
	 * One warning.
	 */
	public static class AreaWarningSet {
		private Warning.WarnType type;
		private Warning.WarnLevel warnLevel;
		private long dtgStart;
		private long dtgEnd;
		private String longDescription;
		private long altMin;
		private long altMax;
		private String center;

		public AreaWarningSet(String json) throws JSONException {
			JSONObject o = new JSONObject(json);
			type = Warning.getWarnTypeFromInteger(o.getInt("type"));
			warnLevel = Warning.getWarnLevel(o.getInt("level"));
			dtgStart = o.getLong("dtgStart");
			dtgEnd = o.getLong("dtgEnd");
			longDescription = o.optString("longDescription", "");
			altMin = o.optLong("altMin", 0);
			altMax = o.optLong("altMax", 0);
			center = o.optString("center", null);
		}

		/**
		 * The keys of the server's reply; null on failure.
		 */
		public JSONObject getJSONObject() {
			try {
				JSONObject o = new JSONObject();
				o.put("type", Warning.getWarnTypeAsInteger(type));
				o.put("level", Warning.getWarnLevelAsInteger(warnLevel));
				o.put("dtgStart", dtgStart);
				o.put("dtgEnd", dtgEnd);
				o.put("longDescription", longDescription);
				o.put("altMin", altMin);
				o.put("altMax", altMax);
				o.put("center", center);
				return o;
			} catch (JSONException e) {
				Log.e("WarningsForArea", e + " in getJSONObject()");
				return null;
			}
		}

		public Warning.WarnType getType() {
			return type;
		}

		public Warning.WarnLevel getWarnLevel() {
			return warnLevel;
		}

		/**
		 * Epoch seconds.
		 */
		public long getDtgStart() {
			return dtgStart;
		}

		/**
		 * Epoch seconds.
		 */
		public long getDtgEnd() {
			return dtgEnd;
		}

		public String getLongDescription() {
			return longDescription;
		}

		public long getAltMin() {
			return altMin;
		}

		public long getAltMax() {
			return altMax;
		}

		public String getCenter() {
			return center;
		}

		/**
		 * Logo of the issuing centre: "2" for the European areas, "3" for the US counties (the
		 * centre ids of the warning areas); 0 for others.
		 */
		public static int getCenterIconId(String center) {
			if ("2".equals(center)) {
				return R.drawable.warncenter_europe;
			} else if ("3".equals(center)) {
				return R.drawable.warncenter_us;
			}
			return 0;
		}

		/**
		 * Web site of the issuing centre; "" for none.
		 */
		public static String getCenterUrl(String center) {
			if ("2".equals(center)) {
				return "http://www.weatherservice.example";
			} else if ("3".equals(center)) {
				return "https://www.weather.gov";
			}
			return "";
		}
	}
}
