package com.mg.framework.talnelio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a place search: stations (group 0) and points of interest (group 1), and the offsets
 * of the previous and next page (-1 when the feed gives none).
 */
public class SearchFeed {
	private final List<Location> stations = new ArrayList<Location>();
	private final List<Location> pois = new ArrayList<Location>();
	private int previousOffset = -1;
	private int nextOffset = -1;

	public SearchFeed() {
	}

	public void addStation(Location l) {
		stations.add(l);
	}

	public void addPoi(Location l) {
		l.setPoi(true);
		pois.add(l);
	}

	public List<Location> getStations() { return stations; }
	public List<Location> getPois() { return pois; }

	public void updateOffsets(String previous, String next) {
		previousOffset = toOffset(previous);
		nextOffset = toOffset(next);
	}

	private static int toOffset(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int getPreviousOffset() { return previousOffset; }
	public int getNextOffset() { return nextOffset; }

	public boolean isEmpty() {
		return stations.isEmpty() && pois.isEmpty();
	}

	/**
	 * @return the entry, or null when the group or index is out of range
	 */
	public Location getAt(int group, int index) {
		List<Location> list = group == 0 ? stations : group == 1 ? pois : null;
		return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * @return index of the station nearest to the point, -1 when there is none
	 */
	public int findNearestLocation(float lat, float lon) {
		int nearest = -1;
		float[] result = new float[1];
		float best = Float.MAX_VALUE;
		for (int i = 0; i < stations.size(); i++) {
			computeDistanceAndBearing(lat, lon, stations.get(i).getLatitude(), stations.get(i).getLongitude(), result);
			if (result[0] < best) {
				best = result[0];
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * Distance in metres into results[0], and the initial and final bearing into results[1] and
	 * results[2] where the array holds them.
	 */
	public static void computeDistanceAndBearing(double lat1, double lon1, double lat2, double lon2, float[] results) {
		android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, results);
	}
}
