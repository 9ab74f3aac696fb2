/*
 * Holds the drawer entries in insertion order and renders them in two row layouts. Each entry sits
 * in items with a flag at the same index in sectionHeaders. The two add methods append to both
 * lists and refresh the list. getItemViewType, isEnabled and getView read the flag to choose the
 * layout and to block clicks on headers. isDrawerSetFullScreenOnLargeDisplays looks up an entry by
 * the fragment it shows.
 */
package de.evveza.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of the navigation drawer: section headers, screens (a fragment) and other apps (a title
 * with a description).
 */
public class DrawerAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION_HEADER = 1;

	private final Context context;
	private final List<DrawerSet> items = new ArrayList<>();
	/**
	 * Parallel to items, where true marks a section header; both lists must grow together, since
	 * every position lookup indexes both.
	 */
	private final List<Boolean> sectionHeaders = new ArrayList<>();

	public DrawerAdapter(Context context) {
		this.context = context;
	}

	public void addItem(DrawerSet set) {
		items.add(set);
		sectionHeaders.add(false);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(DrawerSet set) {
		items.add(set);
		sectionHeaders.add(true);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DrawerSet getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so the list hands getView only a recycled row that has the layout it needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeaders.get(position) ? TYPE_SECTION_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		return !sectionHeaders.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, which keeps headers from
		// being tapped.
		return false;
	}

	/**
	 * True when the entry that holds this fragment is shown without the second pane.
	 */
	public boolean isDrawerSetFullScreenOnLargeDisplays(Fragment f) {
		for (DrawerSet set : items) {
			// Matched by identity, and the first hit wins; entries without a fragment are skipped,
			// so a null argument gives false.
			if (set.getFragment() != null && set.getFragment() == f) {
				return set.isFullScreenOnLargeDisplay();
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerSet set = items.get(position);
		boolean header = sectionHeaders.get(position);
		if (convertView == null) {
			// Inflated only when nothing can be recycled; thanks to the two view types, a recycled
			// row already has the layout for this flag.
			convertView = LayoutInflater.from(context).inflate(header ? R.layout.drawer_list_section : R.layout.drawer_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.drawer_item_title);
		title.setText(set.getTitle());
		if (!header) {
			TextView description = (TextView) convertView.findViewById(R.id.drawer_item_description);
			description.setText(set.description);
			// Only entries built with a description show the second line; screen entries have a
			// null description, and the line collapses.
			description.setVisibility(set.isDoubleLineEntry() ? View.VISIBLE : View.GONE);
			ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
			if (set.iconRes != 0) {
				icon.setImageResource(set.iconRes);
				icon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space in the layout, so rows without an icon stay
				// aligned with the rest.
				icon.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	public static class DrawerSet {

		private final String title;
		private final String description;
		private final int iconRes;
		private final Fragment fragment;
		private final boolean fullScreenOnLargeDisplay;
		public String analyticsCategory;
		public String analyticsAction;
		public String analyticsLabel;

		/**
		 * A section header.
		 */
		public DrawerSet(String headerTitle) {
			// Delegates to the app-entry constructor with a null description and icon 0, so a
			// header has no fragment and no analytics values, and it counts as single-line.
			this(null, headerTitle, null, 0);
		}

		/**
		 * Another app: a title and a description.
		 */
		public DrawerSet(Context context, String title, String description, int iconRes) {
			this.title = title;
			this.description = description;
			this.iconRes = iconRes;
			this.fragment = null;
			this.fullScreenOnLargeDisplay = false;
		}

		public DrawerSet(Context context, Fragment fragment, String title, int iconRes, boolean fullScreenOnLargeDisplay,
				String analyticsCategory, String analyticsAction) {
			this(context, fragment, title, iconRes, fullScreenOnLargeDisplay, analyticsCategory, analyticsAction, null);
		}

		public DrawerSet(Context context, Fragment fragment, String title, int iconRes, boolean fullScreenOnLargeDisplay,
				String analyticsCategory, String analyticsAction, String analyticsLabel) {
			this.title = title;
			this.description = null;
			this.iconRes = iconRes;
			this.fragment = fragment;
			this.fullScreenOnLargeDisplay = fullScreenOnLargeDisplay;
			this.analyticsCategory = analyticsCategory;
			this.analyticsAction = analyticsAction;
			this.analyticsLabel = analyticsLabel;
		}

		public boolean isDoubleLineEntry() {
			return description != null;
		}

		public String getTitle() {
			return title;
		}

		public Fragment getFragment() {
			return fragment;
		}

		/**
		 * No entry starts an activity of this app yet.
		 */
		public Intent getIntent() {
			return null;
		}

		public boolean isFullScreenOnLargeDisplay() {
			return fullScreenOnLargeDisplay;
		}
	}
}
