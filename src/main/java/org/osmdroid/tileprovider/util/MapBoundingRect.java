package org.osmdroid.tileprovider.util;

/**
 * A bounding rect encloses a map area.<br>
 * It describes WHICH part of the map to load.<br>
 * If a map consists of several parts loaded of the server, the parts are described by several rects.<br>
 * Therefor the bounding rect works both as clipping rect (geographical) and if several maps are available
 * different tiles may be loaded depending on the blocks.
 */
public class MapBoundingRect {
	
	/**
	 * The argument order is top latitude, left longitude, bottom latitude, right longitude. The
	 * block rects stay null until assigned from outside.
	 */
	public MapBoundingRect( double p1, double p2, double p3, double p4 ) {
		latitude1 = p1;
		longitude1 = p2;
		latitude2 = p3;
		longitude2 = p4;
		rect = null;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty( "line.separator");

		result.append( this.getClass().getName() + " Object {" + newLine );
		result.append( " latitude1: " + this.latitude1 );
		result.append( " longitude1: " + this.longitude1 );
		result.append( " latitude2: " + this.latitude2 );
		result.append( " longitude2: " + this.longitude2 );
		result.append( " rect: " + this.rect );
		result.append( "}" );

		return result.toString();
	}
	
	/**
	 * @return true if this bounding rect contains the coordinates
	 */
	public boolean contains( double y, double x ) {
		// This matches only when the rect is well-formed: top latitude >= bottom latitude and left
		// longitude <= right longitude. All four edges are inclusive. Rect (50, 5, 40, 15)
		// contains (45, 10) and also the corner (50, 15).
		return latitude2 <= latitude1 && longitude1 <= longitude2 && y >= latitude2 && y <= latitude1 && x >= longitude1 && x <= longitude2;
	}

	/** The top latitude in degree */
	public final double latitude1;
	/** The left longitude in degree */
	public final double longitude1;
	/** The bottom latitude in degree */ 
	public final double latitude2;
	/** The right longitude in degree */
	public final double longitude2;
	
	public static class MapBlockRect {
		public MapBlockRect(int l, int t) { left = l; top = t; }
		public boolean contains( int x, int y ) {
			// All edges are inclusive. bottom and right start at 0, so a block with left or top
			// above 0 matches nothing until both are assigned.
			return left <= right && top <= bottom && x >= left && x <= right && y >= top && y <= bottom;
		}

		/** Position of the block rect in blocks from left. */ 
		protected final int left;
		/** Position of the block rect in blocks from top. */ 
		public final int top;
		/** Position (in blocks) of the bottom edge */
		public int bottom;
		/** Position (in blocks) of the right edge */
		public int right;
	}
	/** The block rects of this bounding rect. */
	public MapBlockRect [] rect;
};
