/*
 * Shows a list of warn type settings. Each row is either reused or newly inflated and is filled
 * with the type name, the level name and the level colour from the WarnTypeSettingSet at that
 * position.
 */
package de.evveza.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evveza.R;
import de.evveza.ui.fragments.PushSettingsFragment.WarnTypeSettingSet;

import java.util.ArrayList;

/**
 * One row per warn type: its name, the lowest level that is pushed and that level's colour.
 */
public class PushSettingsFragmentAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<WarnTypeSettingSet> values;

	public PushSettingsFragmentAdapter(Context context, ArrayList<WarnTypeSettingSet> values) {
		this.context = context;
		// The list is kept by reference, not copied, so changes the caller makes to it show after
		// notifyDataSetChanged.
		this.values = values;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old texts and colour, so every field below is set again on each
		// call.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.push_settings_list_item, parent, false);
		}
		WarnTypeSettingSet set = values.get(position);
		((TextView) row.findViewById(R.id.push_setting_type)).setText(set.getWarnTypeTitle());
		// Stays empty when the level has no name, so a recycled row never keeps another type's
		// level.
		String level = "";
		try {
			level = set.getWarnLevelTitle();
		} catch (Resources.NotFoundException e) {
			// a stored level outside 1-6 has no name (string id 0)
		}
		((TextView) row.findViewById(R.id.push_setting_level)).setText(level);
		row.findViewById(R.id.push_setting_color).setBackgroundColor(set.getWarnColor());
		return row;
	}
}
