/*
 * Collects city entries into a quadtree and answers rectangle queries by passing each hit to a
 * caller-supplied callback. A running count of additions is kept only for the text dump.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

public class CityLayerList {
	// ===========================================================
	// Fields
	// ===========================================================

	private final Quadtree<CityEntry> mEntries =
			new Quadtree<CityEntry>(-180000000, -90000000, 360000000, 180000000, 16);

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Constructs an instance with no points.
	 */
	public CityLayerList() {
	}


	// ===========================================================
	// Methods
	// ===========================================================

	public void add(final CityEntry aEntry) {
		// Counts every call, duplicates included.
		count++;
		this.mEntries.insert(aEntry);
	}

	public void query(final Rect aRect, final Quadtree.IQuadQuery aQuadQuery) {
		this.mEntries.query(aRect, aQuadQuery);
	}


	private int count=0;
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
	    final String newLine = System.getProperty("line.separator");
	    result.append( this.getClass().getName() + " Object {" + newLine);
	    result.append(" count: ").append(count);
	    result.append(" mEntries: ").append(mEntries);
	    result.append("}");
	    return result.toString();
	}

}
