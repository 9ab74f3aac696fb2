package org.osmdroid.views;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnelio.ui.ImageDownloader;

import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.tileprovider.util.MapGroup;

/**
 * Side menu with one entry (its icon, and its name with labels) per top-level group of the map configuration. Choosing an entry shows
 * that group on the map.
 */
public class MapMenu extends LinearLayout {

	private final MapView mOsmv;

	public MapMenu(Activity context, MapView mapView) {
		super(context);
		mOsmv = mapView;
		setOrientation(VERTICAL);
	}

	/**
	 * Builds the entries from the map's configuration, with or without the group names.
	 */
	public void setText(boolean showLabels) {
		removeAllViews();
		MapEngineConfig config = mOsmv.getConfiguration();
		if (config == null)
			return;
		for (int at = 0; at < config.groupCount(); at++) {
			final MapGroup group = config.groupAt(at);
			LinearLayout entry = new LinearLayout(getContext());
			ImageView icon = new ImageView(getContext());
			String iconUrl = config.getIconFull(group);
			if (iconUrl != null)
				ImageDownloader.downloadImageAndSet((Activity) getContext(), iconUrl, null, icon);
			entry.addView(icon);
			if (showLabels) {
				TextView label = new TextView(getContext());
				label.setText(group.name);
				entry.addView(label);
			}
			entry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mOsmv.setAutoSelectDisabled();
					mOsmv.setNewOverlay(group, group);
					mOsmv.showMenu(group);
				}
			});
			addView(entry);
		}
	}
}
