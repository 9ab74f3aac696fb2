// Stand-in for the modified osmdroid's org.osmdroid.util.BoundingBoxE6: a latitude/longitude box in
// E6 degrees.
package org.osmdroid.util;

public class BoundingBoxE6 {

	protected final int mLatNorthE6;
	protected final int mLatSouthE6;
	protected final int mLonEastE6;
	protected final int mLonWestE6;

	public BoundingBoxE6(final int northE6, final int eastE6, final int southE6, final int westE6) {
		mLatNorthE6 = northE6;
		mLonEastE6 = eastE6;
		mLatSouthE6 = southE6;
		mLonWestE6 = westE6;
	}

	public BoundingBoxE6(final double north, final double east, final double south, final double west) {
		this((int) (north * 1E6), (int) (east * 1E6), (int) (south * 1E6), (int) (west * 1E6));
	}

	public int getLatNorthE6() {
		return mLatNorthE6;
	}

	public int getLatSouthE6() {
		return mLatSouthE6;
	}

	public int getLonEastE6() {
		return mLonEastE6;
	}

	public int getLonWestE6() {
		return mLonWestE6;
	}

	public boolean contains(final int aLatitudeE6, final int aLongitudeE6) {
		return aLatitudeE6 < mLatNorthE6 && aLatitudeE6 > mLatSouthE6
				&& aLongitudeE6 < mLonEastE6 && aLongitudeE6 > mLonWestE6;
	}

	@Override
	public String toString() {
		return "N:" + mLatNorthE6 + "; E:" + mLonEastE6 + "; S:" + mLatSouthE6 + "; W:" + mLonWestE6;
	}
}
