/*
 * Logs a share analytics event, then looks up every activity that accepts a plain-text
 * ACTION_SEND. When there is at least one, it shows a cancelable, titled dialog whose list is
 * built by ShareDialogAdapter from those targets, both message variants and the dialog itself.
 */
package de.evveza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.mg.alertspro.R;

import de.evveza.AnalyticsHelper;
import de.evveza.ui.adapters.ShareDialogAdapter;

import java.util.ArrayList;

public class ShareFactory {

	public static void share(final Activity activity, final String shortMsg, final String longMsg, String title) {
		AnalyticsHelper.logFacebookCustomEvent("Share");
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		final ArrayList<ResolveInfo> resInfo = (ArrayList<ResolveInfo>) activity.getBaseContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		// When no activity matches, nothing is shown.
		if (!resInfo.isEmpty()) {
			AlertDialog sendDialog = new AlertDialog.Builder(activity).create();
			ShareDialogAdapter dialogAdapter = new ShareDialogAdapter(activity.getBaseContext(), R.layout.sharelistitem, resInfo, longMsg, shortMsg, sendDialog);
			ListView lv = new ListView(activity);
			lv.setAdapter(dialogAdapter);
			sendDialog.setView(lv);
			sendDialog.setCancelable(true);
			sendDialog.setTitle(title);
			sendDialog.show();
		}
	}
}
