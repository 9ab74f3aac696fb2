package de.evveza.tools;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * From Android O the app sees an account only after the user chose it: this screen of no UI of its
 * own opens the system's chooser of Google accounts and stores the choice, which
 * AlertsProUrlBuilder.getAccountName reads.
 */
public class ChooseGoogleAccountActivity extends Activity {

	static final String PREF_ACCOUNT_NAME = "com.mg.android.used.account.name";
	private static final int REQUEST_CHOOSE_ACCOUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null),
					REQUEST_CHOOSE_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
			if (resultCode == RESULT_OK && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString(PREF_ACCOUNT_NAME, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)).apply();
			}
			setResult(resultCode);
			finish();
		}
	}
}
