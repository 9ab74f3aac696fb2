package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MapGroup describes the tag &lt;map&gt;.<br>
 * The group is created recursively.<br>
 * A Group may group groups like in the tag &lt;map&gt;.<br>
 * A group may have a list of {@link MapParameterDescriptor}s.
 */
public class MapGroup {
	
	/**
	 * @param parent the parent of this group or null if none is available (any longer). 
	 */
	public MapGroup(MapGroup parent) {
		// The name is "" rather than null, so the name comparison in the config's type search
		// works on groups built here. The type stays 0.
		this.parent = parent;
		name = "";
		init();
	}
	
	/**
	 * Creates a new group when parsing.<br>
	 * The name of the group is used when translating URLs et alia.
	 * @param name the name of the group.<br>
	 * A name is mandatory.
	 */
	public MapGroup(MapGroup parent, String name, int type ) {
		// name should not be null, because the config's type search calls name.equals on every
		// visited group.
		this.parent = parent;
		this.name = name;
		groupType = type;
		init();
	}
	
	/**
	 * This guarantees the descriptor list is non-null right after construction.
	 */
	private void init() {
		mapParameter = new ArrayList< MapParameterDescriptor >( );
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty( "line.separator");

		result.append( this.getClass().getName() + " Object {" ).append( newLine );
		result.append( " name: " + this.name );
		result.append( " id: " + this.id );
		result.append( " groupType: " + this.groupType );
		result.append( " description: " + this.description );
		result.append( " moreInfo: " + this.moreInfo );
		result.append( " prefix: " + this.prefix );
		result.append( " iconImg: " + this.iconImg );
		result.append( " iconHiresImg: " + this.iconHiresImg );
		result.append( " leaves: " + (this.leaves != null ? this.leaves : "null" ) );
		result.append( " has parent: " + (this.parent != null) );
		result.append( " >>groupName: " + groupName() );
		result.append( "}" );

		return result.toString();
	}
	
	/** Adds a map group to this group.<br> 
	 * Groups may be linked recursively. Therefore we can build up a tree hierarchy.
	 * @param mg the map group to add. 
	 */
	public void addGroup( MapGroup mg) {
		// The subgroup list is created on first use, so getLeaves() returns null until then. The
		// added group's own parent is fixed by its constructor and is not checked here.
		if (mg != null) {
			if ( this.leaves == null ) {
				this.leaves = new ArrayList< MapGroup>();
			}
			this.leaves.add( mg );
		}
	}
	
	/** Returns the parent of this group */
	public MapGroup getParent() {return parent;}
		
	/**
	 * Retrieves the maximal zoom levels which can be requested.<br>
	 * It is the absolute value.<br>
	 * It iterates over all {@link MapParameterDescriptor}s.
	 * @return 0 if there is no map group defined!
	 */
	public int maxZoom() {
		// Descriptors and all subgroups are included recursively. The start value is 0, so an
		// empty group gives 0 and negative levels are never returned.
		int maxZoom = 0;
		for( MapParameterDescriptor desc: mapParameter )
			if( desc.maxZoom() > maxZoom )
				maxZoom = desc.maxZoom();
		if( leaves != null )
			for( MapGroup subentry: leaves )
				if( subentry.maxZoom() > maxZoom )
					maxZoom = subentry.maxZoom();
		return maxZoom;
	}

	/**
	 * Retrieves the minimum zoom levels which can be requested.<br>
	 * It is the absolute value.<br>
	 * It iterates over all {@link MapParameterDescriptor}s.<br>
	 * @return 999 if there is no map group defined!
	 */
	public int minZoom() {
		// The result is the smallest minZoom found among descriptors and subgroups. An empty
		// group gives 999, as a descriptor without areas does.
		int minZoom = 999;
		for( MapParameterDescriptor desc: mapParameter )
			if( desc.minZoom() < minZoom )
				minZoom = desc.minZoom();
		if( leaves != null )
			for( MapGroup subentry: leaves )
				if( subentry.minZoom() < minZoom )
					minZoom = subentry.minZoom();
		return minZoom;
	}

	/**
	 * Retrieves the number of subgroups.
	 */
	public int groupCount() { return leaves == null ? 0 : leaves.size(); }
	
	/**
	 * Retrieves the sub group addressed by the index.<br>
	 * The index must be handled carefully.
	 */
	public MapGroup groupAt(int at) { return leaves == null ? null : leaves.get(at); }

	/**
	 * Returns a String representing the complete chain of groups from the root to this group.<br>
	 * Each group name is preceded by "&gt;&gt; "; a parent without name is shown as "root".
	 */
	public String groupName() {
		// Parent names are prepended from the nearest parent up to the root, with no separator
		// space between entries. A parent "weather" and this group "rain" give ">> weather>>
		// rain". A parent named "" shows nothing, not "root".
		StringBuilder sb = new StringBuilder();
		sb.append( ">> " + name );
		MapGroup p = parent;
		while(p != null) {
			sb.insert( 0, ">> " + (p.name != null ? p.name : "root") );
			p = p.getParent();
		}
		return sb.toString();
	}

	/**
	 * The descriptors mandatory for this group. The list is NOT the list of all descriptors known.<br>
	 * The list may be empty but never null.
	 */
	public List<MapParameterDescriptor> mapDescriptors() {
		if( mapParameter == null ) 
			mapParameter = new ArrayList< MapParameterDescriptor >();
		return mapParameter;
	}

	/**
	 * @return true if any sub group is of the map type (2).
	 */
	public boolean hasSubitems() { 
		// Only direct subgroups are checked, not deeper levels.
		boolean ret = false;
		if (leaves != null) {
			for( MapGroup l : leaves )
				if( l.groupType == 2 ) {
					ret = true;
					break;
				}
		}
		return ret;
	}
	
	/**
	 * Returns the maximum rectangle of the maps inside the group.
	 * 
	 * @return a rect with the maximum if possible.<br>
	 * If the RectF has no size this is not possible.
	 */
	public RectF maximumRectangle() {
		// ret is united with each area's rectangle, so the result encloses all areas. With no
		// areas it is RectF (0, 0, 0, 0).
		RectF ret = new RectF();
		if( mapParameter == null ) 
			mapParameter = new ArrayList< MapParameterDescriptor >();
		for( MapParameterDescriptor desc: mapParameter )
			for( MapArea area: desc.maps ) 
				ret.union( area.maximumRectangle() );
		return ret;
	}
	
	/**
	 * @param lat Latitude (top/bottom axis)
	 * @param lon Longitude (left/right axis)
	 * @return true when this group contains the lat/lon coordinates
	 */
	public boolean containsGeo(float lat, float lon) {
		boolean ret = false;
		if( mapParameter != null ) {
			outer:
			for( MapParameterDescriptor desc: mapParameter ) {
				for( MapArea area : desc.maps ) {
					// Latitude is on the left/right axis, matching MapArea. latitude1 is the top
					// latitude and lands in right, so left > right only for a rect given upside down.
					RectF from = area.maximumRectangle();
					// normalize a rect whose left and right edges are swapped
					if( from.left > from.right )
						from.set( from.right, from.top, from.left, from.bottom );
					// RectF.contains excludes the right and bottom edges and returns false for an
					// empty rect.
					if( (ret = from.contains( lat, lon )) == true)
						break outer;
				}
			}
		}
		// If no single area matches, the group rectangle is tried, then the subgroups depth first.
		if( ret == false ) {
			RectF result = maximumRectangle();
			if( (ret = result.contains( lat, lon )) == false ) {
				if( leaves != null )
					for( MapGroup leave: leaves )
						if( ( ret = leave.containsGeo( lat, lon ) ) != false )
							break;
			}
		}
		return ret;
	}
	
	/** Return one mapParameter of the group */
	public MapParameterDescriptor getMapParameter(int index){
		// Returning null past the end is what ends the descriptor loop in the config's id search.
		if (this.mapParameter == null)
			return null;
		return index < this.mapParameter.size() ? this.mapParameter.get(index) : null;
	}
	
	/** Return map childs if any */
	public List<MapGroup> getLeaves(){
		return this.leaves;
	}

	/** @return the type of the group */
	public int getType() { return this.groupType; }

	public int getMapParameterCount() {
		return this.mapParameter.size();
	}
	
	/** @return the file name of the low resolution image. The string may be null. */
	public String getIconName() {return iconImg; }

	/** @return the file name of the high resolution image. The string may be null. 
	 * It is derived from the low resolution name if not set. */
	public String getIconHiresName() {
		// The derived name is computed once and stored. A later setIconName does not refresh it.
		if (iconHiresImg == null)
			this.iconHiresImg = MapParameterDescriptor.toHires( iconImg );
		return iconHiresImg; 
		}
	
	/** 
	 * Set the name of the icon used to represent the map group.
	 * @param value may be null when not defined. 
	 */
	public void setIconName(String value) {iconImg = value; }

	/**
	 * Returns the description of this group.<br>
	 * In case no description is defined the description is using the parents description.
	 */
	public String getDescription() {
		// This walks up the parents, and the first non-null description wins. The result is null
		// when no ancestor defines one.
		String ret = description;
		@SuppressWarnings("hiding")
		MapGroup p = this.parent;
		while( ret == null && p != null ) {
			ret = p.description;
			p = p.parent;
		}
		return ret;
	}
	
	/**
	 * Set the id for this group.
	 */
	public void setId(String newValue) {this.id = newValue;}
	
	/** get the id if any */
	public String getId() {return this.id;}
	
	/** the id of the group */
	private String id;
	
	/** The type of the group */
	private int groupType;
	
	/** the parent if any */
	private final MapGroup parent;

	/**
	 * The description of the group of maps/tiles.
	 */
	protected String description;
	
	/** An URL with more information on the map group */
	protected String moreInfo;
	
	/**
	 * The prefix for the map - merely technical
	 */
	protected String prefix;
		
	/** The image of the group */
	protected String iconImg;
	
	/** The high resolution image of the group */
	private String iconHiresImg;
	
	/** The name of the group of parameter descriptors. The name is used to create URLs */
	public final String name;

	/** List of sub groups (null until the first group is added) */
	private List< MapGroup > leaves;

	/**
	 * List of the parameter descriptors of this group.
	 */
	protected List< MapParameterDescriptor > mapParameter;
}
