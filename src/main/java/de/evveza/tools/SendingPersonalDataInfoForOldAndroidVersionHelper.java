package de.evveza.tools;

import android.content.SharedPreferences;

import de.evveza.AlertsProApplication;

/**
 * Before Android 6 the app must ask before it sends personal data such as the account name.
 */
public class SendingPersonalDataInfoForOldAndroidVersionHelper {

	public static final String PREF_AGREED = "de.evveza.tools.SendingPersonalDataInfo.agreed";

	/**
	 * False until the user has agreed.
	 */
	public static boolean UserAgreeSendingPersonalData() {
		SharedPreferences prefs = AlertsProApplication.getDefaultSharedPreferences();
		return prefs != null && prefs.getBoolean(PREF_AGREED, false);
	}
}
