// Stand-in for the modified osmdroid's org.osmdroid.api.IGeoPoint: a point in E6 degrees.
package org.osmdroid.api;

public interface IGeoPoint {
	int getLatitudeE6();

	int getLongitudeE6();
}
