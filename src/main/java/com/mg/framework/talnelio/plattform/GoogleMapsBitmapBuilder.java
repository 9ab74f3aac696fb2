/*
 * Builds a Google Static Maps request URL by chaining calls that append query parameters to a base
 * address, then reads the result with string(). For example,
 * Base().addLocation("48.2","16.3").zoom(12).string() gives
 * "...staticmap?center=48.2,16.3&zoom=12&sensor=false".
 */
package com.mg.framework.talnelio.plattform;

import java.util.Locale;

public class GoogleMapsBitmapBuilder {
	
	private String url = "http://maps.google.com/maps/api/staticmap?";
	
	private GoogleMapsBitmapBuilder() {
	}
	
	public static GoogleMapsBitmapBuilder Base() {
		return new GoogleMapsBitmapBuilder();
	}
	
	/**
	 * The "center" parameter is written without a leading "&", so this must be the first call
	 * after Base(), directly following the "?" of the base URL.
	 */
	public GoogleMapsBitmapBuilder addLocation(String lat, String lon) {
		this.url += String.format(Locale.ENGLISH, "center=%s,%s", lat, lon);
		return this;
	}
	
	public GoogleMapsBitmapBuilder addMarker(String color, String lat, String lon, char index) {
		this.url += String.format(Locale.ENGLISH, "&markers=color:%s|label:%c|%s,%s", color, index, lat, lon);
		return this;
	}
	
	public GoogleMapsBitmapBuilder defaultMap() {
		this.url += "&maptype=roadmap";
		return this;
	}
	
	public GoogleMapsBitmapBuilder zoom(int layer) {
		// Locale.ENGLISH keeps the number in ASCII digits whatever the device locale is.
		this.url += String.format(Locale.ENGLISH, "&zoom=%d", layer);
		return this;
	}
		
	public String string() {
		// Appends "&sensor=false" only when no sensor parameter is already present, so calling
		// this repeatedly never duplicates it.
		return this.url.indexOf("sensor=") == -1 ? this.url + "&sensor=false" : this.url;
	}
}
