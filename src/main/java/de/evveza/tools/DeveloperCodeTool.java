package de.evveza.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.MainActivity;
import de.evveza.R;

import java.util.Calendar;

/**
 * Diagnostics behind the version text of the imprint: seven taps in a row show the push token, the
 * account and the premium end date that this device holds. It only shows them and changes nothing.
 */
public class DeveloperCodeTool implements View.OnClickListener {

	private static final int TAPS = 7;

	private final Activity activity;
	private int taps = 0;

	public DeveloperCodeTool(Activity activity, TextView textView) {
		this.activity = activity;
		textView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (++taps < TAPS || activity == null) {
			return;
		}
		taps = 0;
		Calendar premium = Settings.getInstance().getPremium();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.developer_info)
				.setMessage(MainActivity.getAppVersionFullInfoString(activity)
						+ "\n\npush token: " + MainActivity.getRegistrationId(activity)
						+ "\naccount: " + AlertsProUrlBuilder.getAccountName(activity)
						+ "\npremium until: " + (premium != null ? premium.getTime() : "-"))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
