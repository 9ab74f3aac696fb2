/*
 * Static helpers that turn stored metric values into the display unit chosen by an integer code (1
 * metric, 2 imperial) and clamp indexes into a range. -9999 marks a missing reading, and missing
 * temperatures become NaN or "-". Unit codes other than 1 and 2 leave values unchanged and give
 * the metric label.
 */
package com.mg.framework.talnelio.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class Converter
{
	private static final NumberFormat completedValueFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);

	public static float getTemp(float deg, int unit)
	{
		// The int cast truncates toward zero, so any value above -10000 and up to -9999 counts as
		// missing.
		if (((int)deg == -9999 ) || Float.isNaN(deg)) {
			return Float.NaN;
		}

		switch(unit) {
			case 1: // Celsius
				break;
			case 2: // Fahrenheit
				// Example: 20 degrees Celsius gives 9*20/5+32 = 68.
				deg = ((9F * deg) / 5F) + 32F;
				break;
		}
		return deg;
	}

	public static String getTempString(float deg, int unit)
	{
		String s = "-";
		if (((int)deg == -9999 ) || Float.isNaN(deg)) {
			return s;
		}
		try {
			final double degout = getTemp(deg, unit);
			final BigDecimal bigDecimal = new BigDecimal( degout );
			// HALF_UP rounds halves away from zero, so 20.5 gives 21 and -0.5 gives -1. The
			// English formatter then adds grouping, so 1000 prints as "1,000".
			final BigDecimal roundedWithScale = bigDecimal.setScale(0, RoundingMode.HALF_UP);
			s = String.format(Locale.ENGLISH, "%s", completedValueFormatter.format(roundedWithScale.doubleValue()) );

		} catch (NumberFormatException e) {
		}
		return s;
	}

	public static String tempUnit(int unit) {
		String tempUnit;
		switch(unit) {
			case 1: // Celsius
				tempUnit = "\u00B0C";
				break;
			case 2: // Fahrenheit
				tempUnit = "\u00B0F";
				break;
			default: return "\u00B0C";
		}
		return tempUnit;
	}

	public static long getAltitude(long alt, int unit)
	{
		if ((alt == -9999 ) || Float.isNaN(alt)) {
			// Math.round of NaN is 0, so a missing altitude comes back as 0.
			return Math.round(Float.NaN);
		}
		switch(unit) {
			case 1: // meters
				break;
			case 2: // feet
				// 3.2808 feet per meter: 100 m gives 328 ft.
				alt = Math.round( alt * 3.2808 );
				break;
		}
		return alt;
	}
	@Deprecated
	public static String altitudeUnit(int unit) {
		String altiUnit;
		switch(unit) {
			case 1: // meters
				altiUnit = "m";
				break;
			case 2: // feet
				altiUnit = "ft";
				break;
			default: return "m";
		}
		return altiUnit;
	}

	// Clamps value into [0, upperbound); upperbound is exclusive
	public static int safeBound(final int value, final int upperbound)
	{
		int safe;
		// An empty range gives 0. With upperbound 5, a value of 7 gives 4 and a value of -3 gives
		// 0.
		if (upperbound == 0) {
			safe = 0;
		}
		else if (value >= upperbound) {
			safe = upperbound - 1;
		}
		else if (value < 0) {
			safe = 0;
		} else {
			safe = value;
		}
		return safe;
	}
}
