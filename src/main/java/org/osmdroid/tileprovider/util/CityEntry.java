package org.osmdroid.tileprovider.util;

import org.osmdroid.api.IGeoPoint;

public class CityEntry implements IGeoPoint,IQuadtreeElement {
	public int longitudeE6, latitudeE6;

	public int id;
	public String name;
	public Object data;
	public int level;
	public int x,y;


	/** Defines if this CityEntry should be displayed at this zoomlevel.
	 * @param zoomLevel
	 * @return false if it should NOT be drawn and vice versa.
	 */
		public boolean displayOnLevel(int zoomLevel) {
			// level is the lowest zoom at which the entry shows, so level 5 shows at zoom 5 and
			// above and is hidden at zoom 4.
			return (level<=zoomLevel);
		}


	@Override
	public int getLatitudeE6() {
		return latitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return longitudeE6;
	}


	// ===========================================================
	// IQuadTree specific
	// ===========================================================

	@Override public int getX() {
		return this.longitudeE6;
	}

	@Override public int getY() {
		return this.latitudeE6;
	}

}
