/*
 * Describes one map layer: where its tiles come from, which areas and zoom ranges it covers, and
 * its timing data. getUrlParameter builds a tile URL for a time by appending the pattern to the
 * base URL and substituting "$dtg". The two contains methods test a position against the bounding
 * rectangles of the areas, and the tile-based one caches per-zoom tile rectangles inside each
 * rectangle on first use. Zoom limits come from the areas, and the animation speed comes from the
 * frame interval of dtgs.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import microsoft.mappoint.TileSystem;

public class MapParameterDescriptor {
	protected String 	name;		
	private String 		baseUrl;
	private String 		pattern;		
	private String 		description;
	/**
	 * Read only as a flag: isForecast is true for any nonzero value.
	 */
	private int			forecast;
	public Dtgs			dtgs = new Dtgs();
	public final List<MapArea> maps = new ArrayList<MapArea>(4);			
	public String id;
	public List<Integer> pressureLevels;
	public final List<Integer> countryCodes = new ArrayList<Integer>();
	private String legend;
	private int transparent;
	private String dateFormat;

	public MapParameterDescriptor() {
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append( this.getClass().getName() + " Object {" + newLine );
		result.append(" name: ").append(name);
		result.append(" baseUrl: ").append(baseUrl);
		result.append(" pattern: ").append(pattern);
		result.append(" description: ").append(description);
		result.append(" forecast: ").append(forecast);
		result.append(" dtgs: ").append(dtgs != null ? dtgs : "null");
		result.append(" maps: ").append(maps != null ? maps : "null");
		result.append(" transparent: ").append(transparent);
		result.append("}");

		return result.toString();
	}

	// Returns the extension taken from the URL pattern.
	public String getExtension() {
	    // With pattern "/$dtg/map.png" this yields ".png"; with no pattern it falls back to
	    // ".jpg".
	    return pattern != null ? "." + getEnding(pattern) : ".jpg";
	}

	public String getName() {
		return name;
	}
	
	public String id() {
		return id;
	}

	public String getLegend() {
		return legend;
	}

	public void setForecast(int value) {
		forecast = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setTransparent(int value) {
		transparent = value;
	}

	public void setBaseUrl(String value) {
		baseUrl = value;
	}

	public void setPattern(String value) {
		pattern = value;
	}

	public void setLegend(String value) {
		legend = value;
	}

	public void setDateFormat(String value) {
		dateFormat = value;
	}

	// returns url for high resolution maps ("@2x" preceding ".jpg")
	public static String toHires(String url) {
		int end = url == null ? -1 : url.lastIndexOf('.');
		if (end != -1 && end > 3 && !"@2x".equals(url.substring(end - 3, end))) {
			StringBuilder sb = new StringBuilder(url);
			sb.insert(end, "@2x");
			url = sb.toString();
		}
		return url;
	}
	
	/**
	 * Gets the file name ending of the given name
	 * 
	 * @return the file name ending, eg: "png"
	 */
	public static String getEnding(String baseUrl) {
		// Takes the part after the last dot; a name with no dot comes back whole, e.g. "map" gives
		// "map".
		String[] filenameArray = baseUrl.split("\\.");
		String extension = filenameArray[filenameArray.length - 1];
		return extension;
	}
	 
	public boolean contains(double latitude, double longitude) {
		// Returns true as soon as any bounding rectangle of any area holds the point, and false
		// when there are no areas.
		for(MapArea area : maps) {
			for(MapBoundingRect bRect : area.boundingRects()) {
				if(bRect.contains(latitude, longitude)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean contains (int mapX, int mapY, int z) {

		try {
			for(MapArea area : maps) {
				// Only areas whose zoom range includes z are checked, which also keeps the index
				// into bRect.rect on a filled slot.
				if(z >= area.minZoom() && z <= area.maxZoom()) {
					for(MapBoundingRect bRect : area.boundingRects()) {
						// The per-zoom tile rectangles are computed once and cached in bRect.rect,
						// so later calls only do the lookup.
						if(bRect.rect == null) {
							Point data = new Point(); // reused point for all zoom levels
							// filled before it is stored, so an error part way leaves rect null
							MapBoundingRect.MapBlockRect[] rect = new MapBoundingRect.MapBlockRect[area.maxZoom()+1];
							// The array is indexed by zoom level, so slots below minZoom stay
							// null. Each filled slot takes its first tile column and row from
							// corner 1, and its right and bottom from corner 2.
							for(int i = area.minZoom(); i <= area.maxZoom(); i++) {
								TileSystem.LatLongToPixelXY(bRect.latitude1, bRect.longitude1, i, data);
								TileSystem.PixelXYToTileXY(data.x, data.y, data, TileSystem.getTileSize());	
								rect[i] = new MapBoundingRect.MapBlockRect(data.x, data.y);

								TileSystem.LatLongToPixelXY(bRect.latitude2, bRect.longitude2, i, data);
								TileSystem.PixelXYToTileXY(data.x, data.y, data, TileSystem.getTileSize());
								rect[i].right = data.x;
								rect[i].bottom = data.y;
							}
							bRect.rect = rect;
						}
						if(bRect.rect[z].contains(mapX, mapY)) {

							return true;
						}
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			// just wrap it, it'll work without tiles then until next try

		}
		// Reached when no cached rectangle holds the tile, when no area covers zoom z, or after
		// the out-of-memory error is caught.
		return false;
	}

	public String getUrlParameter(Calendar from) {

		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		int year = from.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1. The fields are read in the calendar's own
		// time zone, so the caller's zone decides the DTG.
		int month = from.get(Calendar.MONTH) + 1;
		int day = from.get(Calendar.DATE);
		int hour = from.get(Calendar.HOUR_OF_DAY);
		int minute = from.get(Calendar.MINUTE);
		// Produces YYYYMMDD_HHmm with zero padding and ASCII digits whatever the device locale.
		String dtg = String.format(Locale.ENGLISH, "%04d%02d%02d_%02d%02d", year, month, day, hour, minute);
		if (pattern != null) {
			sb.append (pattern);

			// macro replacement: $dtg
			replacePattern(sb, "$dtg", dtg);
		} else 
		sb.append("/" + dtg + "/"); // default URL rule without pattern
		return sb.toString();
	}

	static void replacePattern(StringBuilder working, String pattern, String replacement) {
		// Each pass searches from the start again and replaces the first occurrence it finds, so
		// every occurrence ends up replaced.
		while (working.indexOf(pattern) != -1) {
			int index = working.indexOf(pattern);
			working.replace(index, index + pattern.length(), replacement);
		}
	}

	// fps depending on dtg intervals. Currently fixed between 400 and 800 ms (2.5-1.25fps)
	public long displayTimeInterval() {
		// For example, frames 20 minutes apart fall into the second band and show for 500 ms each.
		long frameIntervalMs = dtgs.frameTimeInterval();
		if (frameIntervalMs <= 15 * 60 * 1000)
			return 400;
		if (frameIntervalMs <= 30 * 60 * 1000)
			return 500;
		if (frameIntervalMs <= 60 * 60 * 1000)
			return 600;
		return 800;
	}
	
	public int maxZoom() {
		// Returns 0 when there are no areas.
		int ret = 0;
		if(maps != null) {
			for(MapArea m : maps) {
				if(m.maxZoom() > ret) ret = m.maxZoom();
			}
		}
		return ret;
	}
	public int minZoom() {
		// Returns 999 when there are no areas, so minZoom then exceeds maxZoom.
		int ret = 999;
		if(maps != null) {
			for(MapArea m : maps) {
				if(m.minZoom() < ret) ret = m.minZoom();
			}
		}
		return ret;
	}
	
	public boolean isForecast() {
		return forecast != 0;
	}
}
