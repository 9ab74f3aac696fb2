package com.mg.alertspro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the pushes and hands each one, as it came, to {@code GcmIntentService}: below O with a
 * wake lock that the service releases, from O on as a foreground service. Its own action
 * com.mg.alertspro.clearnotificationpref (the notification's delete intent) clears the stored
 * notification list.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.mg.alertspro.clearnotificationpref".equals(intent.getAction())) {
			GcmIntentService.clearNotificationListPref(context);
			return;
		}
		intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			startWakefulService(context, intent);
		}
		setResultCode(Activity.RESULT_OK);
	}
}
