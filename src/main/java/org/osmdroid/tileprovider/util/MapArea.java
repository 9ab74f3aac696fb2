package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * MapArea (the tag &lt;map&gt;) is part of a parameter set.<br>
 * Each MapArea contains 1 or several bounding rects ({@link MapBoundingRect}).
 * 
 * @note A MapArea holds only 1 zoom range.
 * @see MapParameterDescriptor
 */
public class MapArea {

	/** Returns the name of this map. @note The name may be null */
	public String getName() { return name; }

	/** Returns the minimum zoom level for this map. */
	public int minZoom() { return minZoom; }

	/** Returns the maximum zoom level for this map. */
	public int maxZoom() { return maxZoom; }

	/** Returns a list of bounding rects. @see MapBoundingRect */
	public List< MapBoundingRect > boundingRects() { return boundingRects; }

	/** for parser use only */
	public void setName( String newName ) { name = newName; }
	/** for parser use only */
	public void setMinZoom( int zoom ) { minZoom = zoom; }
	/** for parser use only */
	public void setMaxZoom( int zoom ) { maxZoom = zoom; }
	/** for parser use only */
	public void addBoundingRect( MapBoundingRect newRect ) { boundingRects.add( newRect); }

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty( "line.separator");

		result.append( this.getClass().getName() + " Object {" + newLine );
		result.append( " name: " + this.name );
		result.append( " minZoom: " + this.minZoom );
		result.append( " maxZoom: " + this.maxZoom );
		result.append( " boundingRects: " + (this.boundingRects !=null ? this.boundingRects : "null" ) );
		result.append( "}" );

		return result.toString();
	}
	
	/**
	 * Tries to determine the maximum rectangle which contains ALL bounding rectangles.
	 * 
	 * @return a rect with the maximum if possible.<br>
	 * If the RectF has no size this is not possible.
	 */
	public RectF maximumRectangle() {
		// The RectF axes are swapped from screen use: latitude2 (bottom) and latitude1 (top)
		// become left and right, and longitude1 and longitude2 become top and bottom. For example,
		// rect (50, 5, 40, 15) gives RectF(left 40, top 5, right 50, bottom 15). With no bounding
		// rects, the empty RectF (0, 0, 0, 0) is returned.
		RectF ret = new RectF();
		int at = 0;
		for( MapBoundingRect des: boundingRects ) { 
			// The first rect is copied with set(). Later rects go through RectF.union(), which
			// ignores any rect whose left >= right or top >= bottom.
			if( at == 0 )
				ret.set( (float) des.latitude2, (float) des.longitude1, (float) des.latitude1, (float) des.longitude2 );
			else
				ret.union( new RectF( (float) des.latitude2, (float) des.longitude1, (float) des.latitude1, (float) des.longitude2 ) );
			++at;
		}
		return ret;
	}

	/** the name of the map */
	private String name;
	/** the min zoom level */
	private int minZoom;
	/** the max zoom level */
	private int maxZoom;
	/** list of bounding rects - each a clipping area of the total map */
	private final List< MapBoundingRect > boundingRects = new ArrayList< MapBoundingRect >();
}
