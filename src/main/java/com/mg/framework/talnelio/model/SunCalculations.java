package com.mg.framework.talnelio.model;

import java.util.Calendar;

/**
 * Position of the sun (approximate solar coordinates, good to about a minute of time).
 */
public class SunCalculations {

	/**
	 * True while the upper limb of the sun is above the horizon (altitude above -0.833 degrees,
	 * refraction included) at the calendar's instant.
	 */
	public static boolean isDayLightAtDate(Calendar cal, float lon, float lat) {
		// days since 2000-01-01 12:00 UTC
		double d = cal.getTimeInMillis() / 86400000.0 - 10957.5;
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);
		double rightAscension = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
		double declination = Math.asin(Math.sin(e) * Math.sin(l));
		// sidereal time at Greenwich in degrees, then the local hour angle
		double gmst = 280.46061837 + 360.98564736629 * d;
		double hourAngle = Math.toRadians(gmst + lon) - rightAscension;
		double phi = Math.toRadians(lat);
		double sinAltitude = Math.sin(phi) * Math.sin(declination)
				+ Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle);
		return sinAltitude > Math.sin(Math.toRadians(-0.833));
	}
}
