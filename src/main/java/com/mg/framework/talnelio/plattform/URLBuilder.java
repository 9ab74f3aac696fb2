/*
 * Interface for building the request URLs the app uses: location info, widget and phone feeds,
 * location search (optionally with a zip code), nearest location by coordinates, version, server
 * configuration and alert service.
 */
package com.mg.framework.talnelio.plattform;

import com.mg.framework.talnelio.model.Location;

public interface URLBuilder {

	public boolean useWeatherServiceFeed();
	
	public String locationInfo(Location location);

	public String widgetFeed(Location location);

	public String phoneFeed(Location location);

	public String searchFeed(String key, int countryid);

	public String searchFeed(String key, int countryid, int zipCode);
	
	public String nearestLocation(float dlong, float dlat);

	public String locationId(Location location);
	
	public String versionContent();
	
	public String versionCheck();

	public String serverConfig();

	public String alertService(Location currentLocation);
}
