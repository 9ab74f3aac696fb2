/*
 * Runs as a job that reads the widget ids from its extras and updates the widgets one after
 * another on a background thread, then reports the job finished without a reschedule. For each
 * widget it finds the favourite stored under the widget id, fetches that place's warnings and
 * picks the one with the highest warn level. The name, the level colour, the type icon and a time
 * or status text then fill a RemoteViews. Widgets whose favourite cannot be found are left as they
 * are.
 */
package de.evveza.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.R;
import de.evveza.Warning;
import de.evveza.Warning.WarnLevel;
import de.evveza.Warning.WarnType;
import de.evveza.model.WarningSet;
import de.evveza.parser.WarningsForArea.AreaWarningSet;
import de.evveza.tools.StoreTools;
import de.evveza.ui.adapters.WarningsFragmentAdapter;

/**
 * Draws the widgets the job names: the chosen place, the colour and icon of its highest warning
 * from the warnings feed and that warning's time. A tap opens the app.
 */
public class WidgetService extends JobService {

	static final String EXTRA_WIDGET_IDS = "com.mg.alertspro.extra.widget.ids";

	@Override
	public boolean onStartJob(final JobParameters job) {
		// Missing extras or a missing id array end the job at once; false reports that no work is
		// still running.
		final int[] ids = job.getExtras() != null ? job.getExtras().getIntArray(EXTRA_WIDGET_IDS) : null;
		if (ids == null) {
			return false;
		}
		// the feed is read off the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int id : ids) {
					updateWidget(id);
				}
				jobFinished(job, false);
			}
		}, "WidgetService").start();
		// True keeps the job open until the thread calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		// False asks for no retry; nothing here stops a thread that is already running.
		return false;
	}

	private void updateWidget(int appWidgetId) {
		// Unconfigured widgets give -1, for which findFavorite returns null.
		Location location = findFavorite(WidgetConfigurationActivity.getLocationIdForWidgetInstance(this, appWidgetId));
		if (location == null) {
			return;
		}
		WarningSet warnings = WarningsFragmentAdapter.requestAllWarningsFromServer(location);
		AreaWarningSet highest = null;
		if (warnings != null) {
			for (AreaWarningSet w : warnings.getWarnings()) {
				// The strict comparison keeps the first of equal levels: for levels 2, 3, 3 the
				// first warning with level 3 wins.
				if (highest == null || Warning.getWarnLevelAsInteger(w.getWarnLevel()) > Warning.getWarnLevelAsInteger(highest.getWarnLevel())) {
					highest = w;
				}
			}
		}
		WarnLevel level = highest != null ? highest.getWarnLevel() : WarnLevel.WARN_LEVEL_INVALID;
		// There are three cases: a warning was found; the fetch worked but holds no warning,
		// giving the no-warning icon with the invalid level's colour; or the fetch returned null,
		// giving the invalid type and the no-internet text.
		WarnType type = highest != null ? highest.getType() : (warnings != null ? WarnType.TYPE_NOWARNING : WarnType.TYPE_INVALID);
		String time;
		if (highest != null) {
			time = WarningsFragmentAdapter.getTimeString(highest.getDtgStart(), highest.getDtgEnd(), true, this);
		} else {
			time = getString(warnings != null ? R.string.warntype_nowarning : R.string.noInternet);
		}

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widget_location, location.getName());
		views.setInt(R.id.widget_level, "setBackgroundColor", ContextCompat.getColor(this, Warning.getWarnColorID(level)));
		views.setImageViewResource(R.id.widget_icon, Warning.getWarnIconIdForWarnType(type));
		views.setTextViewText(R.id.widget_time, time);
		Intent main = new Intent(this, StoreTools.getMainActivity());
		// The widget id is the request code, so each widget keeps its own PendingIntent instead of
		// sharing one that FLAG_UPDATE_CURRENT would overwrite.
		views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(this, appWidgetId, main, PendingIntent.FLAG_UPDATE_CURRENT));
		AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
	}

	private static Location findFavorite(int id) {
		Favorites favs = Settings.getInstance().getFavorites();
		// An id of -1 skips the loop, so unconfigured widgets never match a favourite.
		for (int i = 0; id != -1 && favs != null && i < favs.size(); i++) {
			if (favs.get(i) != null && favs.get(i).getId() == id) {
				return favs.get(i);
			}
		}
		return null;
	}
}
