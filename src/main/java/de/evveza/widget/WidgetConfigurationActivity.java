package de.evveza.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened when a widget is placed: the user chooses the favourite it shows. The choice is stored
 * per widget id, and the widget is drawn. Leaving without a choice removes the widget again.
 */
public class WidgetConfigurationActivity extends Activity {

	private static final String PREF_LOCATION = "de.evveza.widget.location.";

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setContentView(R.layout.activity_widget_configuration);

		// the favourites with a fixed place; the own position has no lasting id
		final List<Location> locations = new ArrayList<>();
		List<String> names = new ArrayList<>();
		Favorites favs = Settings.getInstance().getFavorites();
		for (int i = 0; favs != null && i < favs.size(); i++) {
			if (favs.get(i) != null && !(favs.get(i) instanceof AutoLocation)) {
				locations.add(favs.get(i));
				names.add(favs.get(i).getName());
			}
		}
		ListView list = (ListView) findViewById(R.id.widget_favourites);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(locations.get(position));
			}
		});
	}

	private void choose(Location location) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_LOCATION + appWidgetId, location.getId()).apply();
		WidgetProvider.scheduleUpdate(this, new int[]{appWidgetId});
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
	}

	/**
	 * The id of the favourite the widget shows, -1 while none is chosen.
	 */
	public static int getLocationIdForWidgetInstance(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_LOCATION + appWidgetId, -1);
	}
}
