package de.evveza.tools;

import android.content.Context;

import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;

/**
 * The unit labels of the units chosen in the settings, shown after the values.
 */
public class WeatherUnits {

	private String tempUnit;

	public WeatherUnits(Context context) {
		tempUnit = Converter.tempUnit(0);
	}

	/**
	 * Reads the units again, so that a change in the settings shows.
	 */
	public void refreshUnits(Settings settings) {
		tempUnit = Converter.tempUnit(settings.getTemperatureUnit());
	}

	public String getTempUnit() {
		return tempUnit;
	}
}
