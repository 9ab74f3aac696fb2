package de.evveza.model;


import com.mg.framework.talnelio.model.Location;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place with the warning area it belongs to: area id and type, and the warning centre in
 * charge (-1: no warnings are issued there).
 */
public class AlertsProLocation extends Location {

	private String areaId = "";
	private String areaType = "";
	private int centerId = -1;

	/**
	 * A warning area as the server names it.
	 */
	public static class Area {
		public final String areaId;
		public final String areaType;
		public final int centerId;

		Area(String areaId, String areaType, int centerId) {
			this.areaId = areaId;
			this.areaType = areaType;
			this.centerId = centerId;
		}
	}

	/**
	 * Blocking: looks the warning area of the place up on the server. Call it off the UI thread.
	 */
	public AlertsProLocation(Location l) {
		this(l, true);
	}

	/**
	 * @param lookup false copies the place without its warning area
	 */
	public AlertsProLocation(Location l, boolean lookup) {
		super(l);
		if (l instanceof AlertsProLocation) {
			AlertsProLocation a = (AlertsProLocation) l;
			setArea(a.areaId, a.areaType, a.centerId);
		} else if (lookup) {
			Area area = lookupArea(l.getLatitude(), l.getLongitude(), l.getId());
			if (area != null) {
				setArea(area.areaId, area.areaType, area.centerId);
			}
		}
	}

	public AlertsProLocation(Location l, int centerId, String areaId, String areaType) {
		this(l, false);
		setArea(areaId, areaType, centerId);
	}

	private void setArea(String areaId, String areaType, int centerId) {
		this.areaId = areaId != null ? areaId : "";
		this.areaType = areaType != null ? areaType : "";
		this.centerId = centerId;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaType() {
		return areaType;
	}

	public int getCenterId() {
		return centerId;
	}

	/**
	 * The area travels in the persistence string as the location's additional part.
	 */
	@Override
	public String getAdditional() {
		return "<area id=\"" + areaId + "\" type=\"" + areaType + "\" center=\"" + centerId + "\"/>";
	}

	/**
	 * Inverse of persistenceString(); null for a string that holds no place.
	 */
	public static AlertsProLocation fromString(String persistence) {
		Location base = Location.fromString(persistence);
		if (base == null) {
			return null;
		}
		AlertsProLocation ret = new AlertsProLocation(base, false);
		Map<String, String> area = attributes(persistence, "area");
		if (area != null) {
			try {
				ret.setArea(area.get("id"), area.get("type"), Integer.parseInt(area.get("center")));
			} catch (NumberFormatException e) {
				Log.e("AlertsProLocation", e + " in fromString(String)");
			}
		}
		return ret;
	}

	/**
	 * Blocking: asks the server for the warning area at a point (the place id helps it choose).
	 * Returns null when the server cannot be asked; an area with centre -1 where no warnings are
	 * issued.
	 */
	public static Area lookupArea(double lat, double lon, int lid) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(6);
		String url = AlertsProUrlBuilder.alertsPollService("getAreaForCoord") + "&lat=" + nf.format(lat) + "&lon=" + nf.format(lon)
				+ (lid > 0 ? "&lid=" + lid : "");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e("AlertsProLocation", "HTTP " + connection.getResponseCode() + " for " + url);
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				JSONObject o = new JSONObject(out.toString("UTF-8"));
				return new Area(o.optString("areaID", ""), o.optString("areaType", ""), o.optInt("centerID", -1));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			Log.e("AlertsProLocation", e + " in lookupArea(): " + url);
			return null;
		}
	}
}
