package com.mg.framework.talnelio.model;

/**
 * One entry of the location info feed: the city itself, its observation station ("obs") or its
 * forecast point ("mos"). Values are kept as the feed gives them.
 */
public class LocationInfo {
	private final String type;
	private final String lat;
	private final String lon;
	private final String elevation;
	private final String name;

	public LocationInfo(String type, String lat, String lon, String elevation, String name) {
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		this.elevation = elevation;
		this.name = name;
	}

	public String getType() { return type; }
	public String getLat() { return lat; }
	public String getLon() { return lon; }
	public String getElevation() { return elevation; }
	public String getName() { return name; }

	public String positionString() {
		return lat + ", " + lon;
	}
}
