package de.evveza.tools;

import android.content.SharedPreferences;

/**
 * The reminder to buy premium, kept in the default preferences.
 */
public class PremiumRemiderTools {

	static final String PREF_REMINDER = "PremiumRemiderTools.reminder";

	/**
	 * Drops the reminder, e.g. once a promotion code was accepted.
	 */
	public static void removeReminder(SharedPreferences preferences) {
		if (preferences != null) {
			preferences.edit().remove(PREF_REMINDER).apply();
		}
	}
}
