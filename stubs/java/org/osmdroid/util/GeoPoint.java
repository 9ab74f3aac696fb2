// Stand-in for the modified osmdroid's org.osmdroid.util.GeoPoint: a point in E6 degrees.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint {

	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(final int aLatitudeE6, final int aLongitudeE6) {
		mLatitudeE6 = aLatitudeE6;
		mLongitudeE6 = aLongitudeE6;
	}

	public GeoPoint(final double aLatitude, final double aLongitude) {
		this((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
	}

	@Override
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	public void setLatitudeE6(final int aLatitudeE6) {
		mLatitudeE6 = aLatitudeE6;
	}

	public void setLongitudeE6(final int aLongitudeE6) {
		mLongitudeE6 = aLongitudeE6;
	}

	@Override
	public String toString() {
		// Omits the altitude that osmdroid's GeoPoint keeps and appends after a second comma.
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
