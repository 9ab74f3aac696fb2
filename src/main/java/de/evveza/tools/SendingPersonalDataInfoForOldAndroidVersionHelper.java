package de.evveza.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.mg.alertspro.R;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;

/**
 * Before Android 6 the app must ask before it sends personal data such as the account name.
 */
public class SendingPersonalDataInfoForOldAndroidVersionHelper {

	public static final String PREF_AGREED = "de.evveza.tools.SendingPersonalDataInfo.agreed";

	public interface SendingPersonalDataInfoForOldAndroidVersionListener {
		void onOK();

		void onCancel();
	}

	/**
	 * False until the user has agreed.
	 */
	public static boolean UserAgreeSendingPersonalData() {
		SharedPreferences prefs = AlertsProApplication.getDefaultSharedPreferences();
		return prefs != null && prefs.getBoolean(PREF_AGREED, false);
	}

	/**
	 * Tells that the account name goes to the server (with the privacy policy's address); OK stores
	 * the agreement.
	 */
	public static void start(Activity activity, final SendingPersonalDataInfoForOldAndroidVersionListener listener) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.sending_personal_data_info) + "\n\n" + AlertsProUrlBuilder.privatePolicy())
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = AlertsProApplication.getDefaultSharedPreferences();
						if (prefs != null) {
							prefs.edit().putBoolean(PREF_AGREED, true).apply();
						}
						listener.onOK();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}
}
