/*
 * Turns each system widget update into a Firebase JobDispatcher job that runs WidgetService with
 * the widget ids in its extras; the configuration activity uses the same path once a favourite is
 * chosen.
 */
package de.evveza.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import java.util.Arrays;

/**
 * The home-screen widget: each update is drawn by {@link WidgetService}.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		scheduleUpdate(context, appWidgetIds);
	}

	/**
	 * Starts the job that draws the given widgets.
	 */
	static void scheduleUpdate(Context context, int[] appWidgetIds) {
		Bundle b = new Bundle();
		b.putIntArray(WidgetService.EXTRA_WIDGET_IDS, appWidgetIds);
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		// The tag is built from the id list, for example "widget[5, 7]", and with
		// setReplaceCurrent a new request for the same ids replaces a pending one; mustSchedule
		// throws when the job cannot be scheduled.
		dispatcher.mustSchedule(dispatcher.newJobBuilder()
				.setService(WidgetService.class)
				.setTag("widget" + Arrays.toString(appWidgetIds))
				.setReplaceCurrent(true)
				.setExtras(b)
				.build());
	}
}
