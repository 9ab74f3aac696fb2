package com.mg.framework.talnelio.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A place: lid (id, 0 or -1 for none), country and city numbers, coordinates and names. The
 * persistence string is one <location .../> element followed by getAdditional(), which
 * subclasses use for their own fields (AutoLocation adds "<auto/>").
 */
public class Location implements Parcelable {
	private int id;
	private int continent;
	private int country;
	private int city;
	private double latitude;
	private double longitude;
	private String name;
	private String countryName;
	private String province;
	private String timezone;
	private boolean poi;

	public Location(int aContinent, int aCountry, int aCity, double aLatitude, double aLongitude) {
		continent = aContinent;
		country = aCountry;
		city = aCity;
		latitude = aLatitude;
		longitude = aLongitude;
	}

	/**
	 * Note the argument order, unlike the five argument form: city, continent, country.
	 */
	public Location(int aCity, int aContinent, int aCountry, String aCountryName, float aLatitude, float aLongitude,
			String aName, String aProvince, String aTimezone, int aId) {
		this(aContinent, aCountry, aCity, aLatitude, aLongitude);
		setNames(aName, aCountryName, aProvince);
		timezone = aTimezone;
		id = aId;
	}

	/**
	 * Copy for subclasses that wrap a plain location.
	 */
	protected Location(Location l) {
		this(l.continent, l.country, l.city, l.latitude, l.longitude);
		setNames(l.name, l.countryName, l.province);
		timezone = l.timezone;
		id = l.id;
		poi = l.poi;
	}

	public int getId() { return id; }
	public void setId(int aId) { id = aId; }
	public int getCountry() { return country; }
	public int getCity() { return city; }
	public String getName() { return name; }
	public String getCountryname() { return countryName; }
	public String getProvince() { return province; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public boolean isPoi() { return poi; }
	void setPoi(boolean aPoi) { poi = aPoi; }

	public void setNames(String aName, String aCountryName, String aProvinceName) {
		name = aName;
		countryName = aCountryName;
		province = aProvinceName;
	}

	public void setTimezone(String aTimezone) { timezone = aTimezone; }

	public void setCountry(String aCountryName, int aCountry, int aContinent) {
		countryName = aCountryName;
		country = aCountry;
		continent = aContinent;
	}

	public void setProvince(String aProvince) { province = aProvince; }

	public void setGeo(double aLatitude, double aLongitude) {
		latitude = aLatitude;
		longitude = aLongitude;
	}

	/**
	 * Same lid when either has one, else same country, city and coordinates.
	 */
	public boolean isSame(Location l) {
		if (l == null)
			return false;
		if (id > 0 || l.id > 0)
			return id == l.id;
		return country == l.country && city == l.city && latitude == l.latitude && longitude == l.longitude;
	}

	/**
	 * True for a real fix: within range and not 0/0.
	 */
	public static boolean isGeocoordinates(double lat, double lon) {
		return (lat != 0 || lon != 0) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
	}

	public String getAdditional() {
		return "";
	}

	public String persistenceString() {
		return String.format(Locale.US, "<location id=\"%d\" continent=\"%d\" country=\"%d\" city=\"%d\" lat=\"%s\" lon=\"%s\" poi=\"%b\"",
				id, continent, country, city, Double.toString(latitude), Double.toString(longitude), poi)
				+ attribute("name", name) + attribute("countryName", countryName) + attribute("province", province)
				+ attribute("timezone", timezone) + "/>" + getAdditional();
	}

	private static String attribute(String key, String value) {
		if (value == null)
			return "";
		return " " + key + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"";
	}

	/**
	 * Inverse of persistenceString; null on bad input.
	 */
	public static Location fromString(String persistence) {
		Map<String, String> a = attributes(persistence, "location");
		if (a == null)
			return null;
		try {
			Location l = new Location(Integer.parseInt(a.get("continent")), Integer.parseInt(a.get("country")),
					Integer.parseInt(a.get("city")), Double.parseDouble(a.get("lat")), Double.parseDouble(a.get("lon")));
			l.setNames(a.get("name"), a.get("countryName"), a.get("province"));
			l.timezone = a.get("timezone");
			l.id = Integer.parseInt(a.get("id"));
			l.poi = Boolean.parseBoolean(a.get("poi"));
			return l;
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The attributes of the first element of that name in a persistence string, or null when it
	 * holds none or is no valid markup. Subclasses read their getAdditional() part with it.
	 */
	public static Map<String, String> attributes(String persistence, String element) {
		if (persistence == null)
			return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader("<persistence>" + persistence + "</persistence>"));
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && element.equals(parser.getName())) {
					Map<String, String> result = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++)
						result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					return result;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(persistenceString());
	}

	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel in) {
			return fromString(in.readString());
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
