package de.evveza.ui.adapters;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;

import de.evveza.MainActivity;
import de.evveza.ui.listeners.OnImageClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of the favourites screen. After a search: the places found (group 0, with a row for
 * the previous and one for the next page where the feed has them), the points of interest when
 * there are any, and last the favourites. Without a search only the favourites. A found place has
 * an add image, a favourite a delete image; the favourites header has the settings image while
 * the screen runs in MainActivity.
 */
public class SearchAdapter extends BaseExpandableListAdapter {

	private final Fragment fragment;
	private final Favorites favorites;
	private final OnImageClickListener listener;
	private final String previous;
	private final String next;
	private SearchFeed feed;

	public SearchAdapter(Fragment fragment, Favorites favorites, OnImageClickListener listener) {
		this.fragment = fragment;
		this.favorites = favorites;
		this.listener = listener;
		previous = fragment.getString(R.string.str_prev);
		next = fragment.getString(R.string.str_next);
	}

	/**
	 * Only keeps the feed (null: favourites only), so it may be called off the UI thread; the
	 * caller sets the adapter on the list again.
	 */
	public void updateContext(SearchFeed feed) {
		this.feed = feed;
	}

	public SearchFeed getFeed() {
		return feed;
	}

	public Favorites getFavorites() {
		return favorites;
	}

	private List<List<Object>> groups() {
		List<List<Object>> groups = new ArrayList<>();
		if (feed != null) {
			List<Object> found = new ArrayList<>();
			if (feed.getPreviousOffset() >= 0) {
				found.add(previous);
			}
			found.addAll(feed.getStations());
			if (feed.getNextOffset() >= 0) {
				found.add(next);
			}
			groups.add(found);
			if (!feed.getPois().isEmpty()) {
				groups.add(new ArrayList<Object>(feed.getPois()));
			}
		}
		if (favorites != null) {
			List<Object> favs = new ArrayList<>();
			for (int at = 0; at < favorites.size(); ++at) {
				favs.add(favorites.get(at));
			}
			groups.add(favs);
		}
		return groups;
	}

	/**
	 * @return -1 when there is no favourites group
	 */
	public int getFavGroupPosition() {
		return favorites != null ? groups().size() - 1 : -1;
	}

	/**
	 * @return the place in that row, null for a paging row
	 */
	public Location getLocation(int group, int child) {
		Object o = getChild(group, child);
		return o instanceof Location ? (Location) o : null;
	}

	/**
	 * @return {group, child} of the favourite that is the same place, or null
	 */
	public int[] findLocation(Location l) {
		int group = getFavGroupPosition();
		for (int at = 0; group > -1 && at < favorites.size(); ++at) {
			if (favorites.get(at).isSame(l)) {
				return new int[] { group, at };
			}
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return groups().size();
	}

	@Override
	public int getChildrenCount(int group) {
		return groups().get(group).size();
	}

	@Override
	public Object getGroup(int group) {
		if (group == getFavGroupPosition()) {
			return fragment.getString(R.string.location_locations);
		}
		return fragment.getString(group == 0 ? R.string.search_results : R.string.search_pois);
	}

	/**
	 * @return a Location, or the text of a paging row
	 */
	@Override
	public Object getChild(int group, int child) {
		List<List<Object>> groups = groups();
		if (group < 0 || group >= groups.size() || child < 0 || child >= groups.get(group).size()) {
			return null;
		}
		return groups.get(group).get(child);
	}

	@Override
	public long getGroupId(int group) {
		return group;
	}

	@Override
	public long getChildId(int group, int child) {
		return child;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_group_item, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText((String) getGroup(group));
		ImageView settings = (ImageView) v.findViewById(R.id.search_group_settings);
		if (group == getFavGroupPosition() && fragment.getActivity() instanceof MainActivity) {
			settings.setVisibility(View.VISIBLE);
			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onSettingsClick();
				}
			});
		}
		return v;
	}

	@Override
	public View getChildView(final int group, final int child, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_child_item, parent, false);
		TextView name = (TextView) v.findViewById(android.R.id.text1);
		TextView where = (TextView) v.findViewById(android.R.id.text2);
		ImageView image = (ImageView) v.findViewById(R.id.search_child_image);
		Object o = getChild(group, child);
		if (!(o instanceof Location)) {
			name.setText((String) o);
			where.setVisibility(View.GONE);
			return v;
		}
		Location l = (Location) o;
		name.setText(l instanceof AutoLocation ? fragment.getString(R.string.menu_mylocation) : l.getName());
		String second = l.getCountryname() != null ? l.getCountryname() : "";
		if (l.getProvince() != null && !l.getProvince().equals("")) {
			second += (second.equals("") ? "" : ", ") + l.getProvince();
		}
		where.setText(second);
		final boolean favourite = group == getFavGroupPosition();
		if (!(l instanceof AutoLocation)) {
			image.setImageResource(favourite ? R.drawable.ic_delete : R.drawable.ic_add);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (favourite) {
						listener.onDeleteClick(view, group, child);
					} else {
						listener.onFavoriteClick(view, group, child);
					}
				}
			});
		}
		return v;
	}
}
