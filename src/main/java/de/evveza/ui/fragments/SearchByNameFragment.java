/*
 * Lets the user search places by name or by current position, pick one as the active location, and
 * manage a favorites list, all shown in one expandable list. Typing in the action-bar SearchView
 * schedules a delayed search through FeedProxy, which reports results back through the Observer
 * callback update(); update() then refreshes the SearchAdapter and hides the progress cover.
 * Locating uses either the auto location kept in Settings or a one-shot LocationManager request,
 * and stores the fix in latitude/longitude so update() can select the nearest result. Adding or
 * deleting a favorite changes the adapter's Favorites and then re-registers the whole area list
 * with AlertRegisterService on a background thread. onResume attaches the observers and builds the
 * adapter, and onPause detaches them and saves the search text.
 */
package de.evveza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.plattform.GoogleMapsBitmapBuilder;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.SearchByNameActivity;
import de.evveza.TutorialActivity;
import de.evveza.Warning;
import de.evveza.model.AlertsProAutoLocationProvider;
import de.evveza.model.AlertsProLocation;
import de.evveza.registerservice.AlertRegisterService;
import de.evveza.ui.FloatingActionButton;
import de.evveza.ui.adapters.SearchAdapter;
import de.evveza.ui.listeners.OnImageClickListener;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the listener for list child clicks, auto-location changes, favorite, delete and settings
 * clicks from adapter rows, and feed results from FeedProxy.
 */
public class SearchByNameFragment extends Fragment implements
ExpandableListView.OnChildClickListener, AutoLocation.LocationChangedListener, OnImageClickListener, Observer {
	private SearchView searchView;
	private SearchAdapter searchAdapter;
	private SupportMenuItem searchMenuItem;
	/**
	 * Static so that removePushSetting can use it without a fragment instance; onCreateView sets
	 * it, and removePushSetting sets it on first use if it is still null.
	 */
	private static SharedPreferences preferences;
	/**
	 * Non-null only while a platform location request is pending or was just made; onLocate,
	 * onPause and searchListener treat it as the "request in progress" flag.
	 */
	private LocationManager locationManager = null;
	private View rootView;
	/**
	 * Last position fix waiting to be used; 0/0 means none. Locating code sets these, and they are
	 * reset to 0 once a fetch or a nearest-entry selection has used them.
	 */
	private double latitude = 0.0, longitude = 0.0;
	/**
	 * Last computed visibility of the favorites-settings button, kept between scroll events.
	 */
	private boolean showFab = false;
	/**
	 * Menu item whose icon is currently replaced by a progress spinner; hideActionBarProgress
	 * restores it and clears this field.
	 */
	private MenuItem progressItem;
	/**
	 * Set from the arguments; onCreateOptionsMenu expands the search field and submits this text.
	 */
	private String preFilledSearchText;
	/**
	 * When true, the first onResume removes favorites and then clears this flag so later resumes
	 * keep them.
	 */
	private boolean emptyFavListOnStart = false;
	/**
	 * When true, adding a favorite leaves the search field expanded and empties it instead of
	 * collapsing it.
	 */
	private boolean holdOpenSearchField = false;
	/**
	 * Caller tag; a TutorialActivity simple name changes the analytics category of added
	 * favorites.
	 */
	private String comeFrom;
	private ExpandableListView list;
	/**
	 * Taken from FeedProxy.getInstance here; onResume fetches it again if this field is null.
	 */
	private FeedProxy feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(getContext()));

	public static SearchByNameFragment newInstance() {
		return new SearchByNameFragment();
	}

	/**
	 * Text and comeFrom are stored only when non-empty, so onCreate leaves those fields null
	 * otherwise; both flags are always stored.
	 */
	public static SearchByNameFragment newInstance(String preFilledSearchText, boolean startWithEmptyFavorites, boolean holdOpenSearchField, String comeFrom) {
		SearchByNameFragment fragment = newInstance();
		Bundle bdl = new Bundle();
		if ((preFilledSearchText != null && !preFilledSearchText.equals("")))
			bdl.putString("com.mg.alerstpro.SearchByNameActivity.search.text", preFilledSearchText);
		bdl.putBoolean("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start", startWithEmptyFavorites);
		bdl.putBoolean("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open", holdOpenSearchField);
		if (comeFrom != null && !comeFrom.equals(""))
			bdl.putString("com.mg.alerstpro.SearchByNameActivity.come.from", comeFrom);

		fragment.setArguments(bdl);
		return fragment;
	}

	public SearchByNameFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each value is read and then removed from the arguments bundle, so a recreated fragment
		// that gets the same bundle back does not apply the pre-filled text or the emptying of
		// favorites a second time.
		Bundle bdl = getArguments();
		if (bdl != null) {
			if (bdl.containsKey("com.mg.alerstpro.SearchByNameActivity.search.text")) {
				preFilledSearchText = bdl.getString("com.mg.alerstpro.SearchByNameActivity.search.text");
				bdl.remove("com.mg.alerstpro.SearchByNameActivity.search.text");
			}
			if (bdl.containsKey("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start")) {
				emptyFavListOnStart = bdl.getBoolean("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start");
				bdl.remove("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start");
			}
			if (bdl.containsKey("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open")) {
				holdOpenSearchField = bdl.getBoolean("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open");
				bdl.remove("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open");
			}
			if (bdl.containsKey("com.mg.alerstpro.SearchByNameActivity.come.from")) {
				comeFrom = bdl.getString("com.mg.alerstpro.SearchByNameActivity.come.from");
				bdl.remove("com.mg.alerstpro.SearchByNameActivity.come.from");
			}
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called and the search view gets built.
		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.fragment_search_byname, container, false);
		if (rootView != null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

			list = getExpandableListView();
			list.setOnChildClickListener(this);
			list.setCacheColorHint(Color.TRANSPARENT);

			// Long-press opens a map only inside MainActivity, because gotoMapLocation opens the
			// map through MainActivity.
			if (getActivity() instanceof MainActivity) {
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

						// Converts the flat row index into a packed position. Child rows pass
						// their group and child; group headers are ignored; any other row type
						// passes group -1 with the child part of the packed value.
						long pos = list.getExpandableListPosition(position);
						int itemType = ExpandableListView.getPackedPositionType(pos);

						if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
							int group = ExpandableListView.getPackedPositionGroup(pos);
							int child = ExpandableListView.getPackedPositionChild(pos);
							gotoMapLocation(group, child);
						} else if (itemType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
							int child = ExpandableListView.getPackedPositionChild(pos);
							gotoMapLocation(-1, child);
						}

						return true;
					}
				});
			}

			// The button opens ResortFragment in MainActivity; in any other host it is removed
			// from its parent.
			final FloatingActionButton fabFavSettings = (FloatingActionButton) rootView.findViewById(R.id.fab);
			if (fabFavSettings != null) {
				if (getActivity() instanceof MainActivity) {
					fabFavSettings.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity main = (MainActivity) getActivity();
							main.openFragment(new ResortFragment(), true);
						}
					});
				}
				else {
					((ViewGroup) fabFavSettings.getParent()).removeView(fabFavSettings);
				}
			}
			if (list != null) {
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// The button is shown once the favorites group header is within two rows
						// of the last visible row. Example: firstVisibleItem 10, visibleItemCount
						// 8, favorites header at flat position 15 gives 10+8-2=16 ≥ 15, so it is
						// shown. With no favorites group (-1), or if the lookup throws, the
						// previous showFab value is reused.
						if (view.getId() == list.getId() && searchAdapter != null) {
							int favGroupId = searchAdapter.getFavGroupPosition();
							if (favGroupId > -1) {
								try {
									final int favPos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(favGroupId));
									showFab = ((firstVisibleItem + visibleItemCount - 2) >= favPos);
								} catch (java.lang.NullPointerException e) {
								}
							}
							fabFavSettings.setAnimatedVisibility(showFab);
						}
					}
				});
			}
		}
		return rootView;
	}

	/**
	 * Depends on rootView being inflated and on the layout having a view with id
	 * android.R.id.list.
	 */
	public ExpandableListView getExpandableListView() {
		return (ExpandableListView) rootView.findViewById(android.R.id.list);
	}

	private void setListAdapter(SearchAdapter adapter) {
		ExpandableListView e = getExpandableListView();
		if (e != null)
			e.setAdapter(adapter);
	}

	@Override
	public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
		boolean ret = true;
		Object o = searchAdapter.getChild(groupPosition, childPosition);
		if (o instanceof com.mg.framework.talnelio.model.Location) {
			com.mg.framework.talnelio.model.Location l = (com.mg.framework.talnelio.model.Location) o;
			onNewLocation(l);

		}
		else if (o instanceof String) {
			String s = (String) o;
			if (s.equals(getString(R.string.str_prev))) {
				Log.v("SearchByNameFragment", "previous");
				feedProxy.fetchSearch(getSearchText(), searchAdapter.getFeed().getPreviousOffset());
			}
			else if (s.equals(getString(R.string.str_next))) {
				Log.v("SearchByNameFragment", "next");
				feedProxy.fetchSearch(getSearchText(), searchAdapter.getFeed().getNextOffset());
			}
		}
		else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Makes the chosen place the active location in FeedProxy, in Settings and in preferences (as
	 * its persistence string), then pops the back stack to close this screen.
	 */
	private void onNewLocation(com.mg.framework.talnelio.model.Location o) {
		feedProxy.changeLocation(o);
		Settings.getInstance().setLocation(o);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("com.mg.framework.weathpro.SET_LOCATION", o.persistenceString());
		ed.apply();

		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is only logged; every result is passed on to the superclass.
		if (requestCode == 0) {
			Log.v("SearchByNameFragment", "ready autolocation");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the arguments for LocationMapFragment: a static map image URL centred on the location
	 * at zoom 7 with a red marker labelled by the first character of R.string.red_char, plus the
	 * location's persistence string. It then opens the fragment through MainActivity.
	 */
	private void gotoMapLocation(int groupPosition, int childPosition) {
		Log.v("SearchByNameFragment", "gotoMapLocation " + childPosition);
		AlertsProLocation l = null;
		Object item = getExpandableListView().getExpandableListAdapter().getChild(groupPosition, childPosition);
		if (item == null) {
			item = getExpandableListView().getItemAtPosition(childPosition);

		}
		if (item instanceof AlertsProLocation)
			l = (AlertsProLocation) item;

		l = new AlertsProLocation(searchAdapter.getLocation(groupPosition, childPosition), false);

		if (l != null) {
			// Locale.US makes the decimal separator a point on every device, e.g. "48.137" rather
			// than "48,137". The default fraction limit of this format also rounds 48.137154 to
			// three decimals.
			NumberFormat nf2 = NumberFormat.getInstance(Locale.US);
			Bundle args = new Bundle();

			args.putString("LM_URL", GoogleMapsBitmapBuilder.Base().addLocation(nf2.format(l.getLatitude()), nf2.format(l.getLongitude())).zoom(7)
					.defaultMap().addMarker("red", nf2.format(l.getLatitude()), nf2.format(l.getLongitude()), getString(R.string.red_char).charAt(0)).string());
			args.putString("LM_LOCATION", l.persistenceString());
			Fragment toFragment = new LocationMapFragment();
			toFragment.setArguments(args);
			((MainActivity) getActivity()).openFragment(toFragment, true);

		}
	}

	/**
	 * The view argument is not used. There are three paths: if Settings has an auto location, its
	 * coordinates are fetched right away; if a platform request is pending, it is cancelled and
	 * any fix already stored is fetched; otherwise a new platform request starts.
	 */
	public void onLocate(View view) {
		com.mg.framework.talnelio.model.Location l=Settings.getInstance().getAutoLocation();

		if(l!=null) {
				rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
				latitude=l.getLatitude();
				longitude=l.getLongitude();
				// Both coordinates must be non-zero, so a point exactly on the equator or the
				// prime meridian counts as no fix and nothing is fetched.
				if ((latitude != 0) && (longitude != 0)) {
					feedProxy.fetchLocation((float) latitude, (float) longitude);
					latitude = 0;
					longitude = 0;
				}
				hideActionBarProgress();

		}
		else {
			// A second locate while a request is pending cancels it, so repeated taps do not pile
			// up listeners.
			if (locationManager != null) {
				locationManager.removeUpdates(searchListener);
				locationManager = null;
				rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
				if ((latitude != 0) && (longitude != 0)) {
					feedProxy.fetchLocation((float) latitude, (float) longitude);
					latitude = 0;
					longitude = 0;
				}
				hideActionBarProgress();
			} else
				requestLocation();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home pops this fragment; locate-me starts locating; every other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.menu_action_locate_me:
			onMenuLocateClick(item);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The spinner layout replaces the item's icon until hideActionBarProgress resets it;
	 * progressItem records which item to reset.
	 */
	public void onMenuLocateClick(MenuItem item) {
		if (item.getItemId() == R.id.menu_action_locate_me) {
			item.setActionView(R.layout.actionbar_progress);
			item.expandActionView();
			progressItem = item;
			onLocate(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The last query saved by onPause (read through getDefaultValue) is put back into the
		// search view in a posted runnable, after the menu setup finishes. setQuery changes the
		// text field, which reaches onQueryTextChange, so a restored query of three or more
		// characters also schedules a search.
		inflater.inflate(R.menu.menu_search_byname, menu);
		searchMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_action_search);
		if (searchMenuItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

			if (searchView != null) {
				final String query = getDefaultValue();
				Log.v("SearchByNameFragment", "restore " + query);

				searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
				boolean wasExpanded = searchMenuItem.expandActionView();
				Log.v("SearchByNameFragment", "wasExpanded " + wasExpanded);

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String newText) {

						// Debounce: each change of at least three characters cancels the pending
						// task and posts it again 1000 ms later. Typing "ber", "berl", "berli"
						// within a second gives one search for "berli" one second after the last
						// key. Shorter text does not cancel a task that is already pending.
						if(newText.length()>=3) {
							mStartTime = System.currentTimeMillis();
							if (mHandler == null)
								mHandler = new Handler();

							mHandler.removeCallbacks(mUpdateTimeTask);
							mHandler.postDelayed(mUpdateTimeTask, 1000);
						}
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						Log.v("SearchByNameFragment", "onQueryTextSubmit");
						// Returning false keeps the SearchView's default submit handling; searches
						// are started only from text changes.
						return false;
					}
				});

				searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// When the field loses focus, the home-as-up option is set again on the
						// action bar.
						if (!hasFocus) {
							if (getActivity() != null) {
								ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
								if (actionBar != null) {
									actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
								}
							}
						}
					}
				});

				// Keeps the search field shown as an open text field rather than an icon.
				searchView.setIconifiedByDefault(false);

				if (query != null && query.length() > 0) {
					searchView.post(new Runnable() {
						@Override
						public void run() {
							searchView.setQuery(query, false);
						}
					});
				}
			}

			// Pre-filled text expands the field and is submitted at once; otherwise the field
			// expanded above is collapsed again, so that is the state the menu ends in.
			if ((preFilledSearchText != null) && (searchView != null)) {
				MenuItemCompat.expandActionView(searchMenuItem);
				searchView.setQuery(preFilledSearchText, true);
			}
			else {
				MenuItemCompat.collapseActionView(searchMenuItem);
			}
		}
		// Hides locate-me when auto location is turned off in the preferences.
		if (!PreferenceFragment.wantAutoLocation(getContext())) {
			SupportMenuItem locateMe = (SupportMenuItem) menu.findItem(R.id.menu_action_locate_me);
			if (locateMe != null) {
				locateMe.setVisible(false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Going offline only shows a toast; the progress cover is still shown and the search still
	 * runs. Toast and cover changes go through runOnUiThread so they work from any thread.
	 */
	public void startSearch(String s) {
		if (getActivity() != null) {
			if (!AlertsProUrlBuilder.isOnline(getActivity().getApplicationContext())) {
				String to = getString(R.string.text_check_connection_alert);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), to, Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.VISIBLE);
					}
				});
			}
			// The text is trimmed before the length check below, while onQueryTextChange counted
			// untrimmed text: "ab " passes there but becomes "ab" here and is not fetched.
			String s1 = s.trim();

			Log.v("SearchByNameFragment", "startSearch <" + s1 + ">");
			// Text such as "color on" or "color true" stores true under the "color" preference,
			// and "color off" stores false. Such text is longer than two characters, so it is also
			// sent as a search.
			if (isCheatCode(s1)) {
				boolean value = false;
				if (s1.contains("on") || s1.contains("true"))
					value = true;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("color", value);
				editor.commit();
				Toast.makeText(getActivity().getApplicationContext(), "color " + value, Toast.LENGTH_LONG).show();

			}
			if (s1.length() > 2) {
				feedProxy.fetchSearch(s1);
				if (rootView != null)
					rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Matches text that starts with "color " and contains "on", "true" or "off".
	 */
	private boolean isCheatCode(String s) {
		return s.startsWith("color ") && (s.contains("on") || s.contains("true") || s.contains("off"));
	}

	/**
	 * Undoes the registrations made in onResume, saves the current text for the next menu setup,
	 * and cancels a pending platform location request so searchListener cannot fire while the
	 * fragment is paused.
	 */
	@Override
	public void onPause() {
		Log.v("SearchByNameFragment", "onPause");
		super.onPause();

		feedProxy.removeObserver(this);
		if (Settings.getInstance().getAutoLocation() != null) {
			Settings.getInstance().getAutoLocation().unregister(this);
		}
		saveSearch(getSearchText());
		rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
		if (locationManager != null) {
			locationManager.removeUpdates(searchListener);
			locationManager = null;
		}
	}

	/**
	 * commit() writes at once, so the value is in place before the menu is rebuilt;
	 * getDefaultValue reads it back.
	 */
	private void saveSearch(String value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		pref.edit().putString("de.evveza.SeachActivity.SEARCH_TEXT", value).commit();
	}

	/**
	 * Hands the new search feed to the adapter; the list is rebound separately on the UI thread.
	 */
	private void ensureList(SearchFeed aSf) {

		searchAdapter.updateContext(aSf);

	}

	@Override
	public void onResume() {
		Log.v("SearchByNameFragment", "onResume");
		super.onResume();

		if (feedProxy == null)
			feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(getContext()));

		// On large displays in MainActivity, the secondary pane is hidden while this screen is
		// shown.
		if (MainActivity.isLargeDisplay  && getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity) getActivity();
			main.forceHideSecondaryFragmentOnLargeDisplay();
		}

		// SearchByNameActivity has no action bar of its own, so this fragment's toolbar is set as
		// its action bar and made visible.
		if (getActivity() instanceof SearchByNameActivity) {
			Toolbar mActionBarToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
			if (mActionBarToolbar != null && getActivity() instanceof SearchByNameActivity) {
					((SearchByNameActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
				mActionBarToolbar.setVisibility(View.VISIBLE);
			}
		}

		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.string_fav_admin));
				actionBar.setSubtitle(null);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		// From here on FeedProxy results reach update(); onPause removes this observer.
		feedProxy.setObserver(this);

		Favorites favs = Settings.getInstance().getFavorites();
		// Done once per requested start: favorites are removed with deleteAlways, except
		// auto-location entries while auto location is wanted. The flag is then cleared.
		if (emptyFavListOnStart && favs != null) {
			for (int i = favs.size(); i >= 0; i--) {
				com.mg.framework.talnelio.model.Location l = favs.get(i);
				if (!PreferenceFragment.wantAutoLocation(getActivity()) ||
						!(l instanceof AutoLocation)) {
					favs.deleteAlways(l);
				}
			}
			emptyFavListOnStart = false;
		}
		// A new adapter is built on each resume, with this fragment receiving its row clicks.
		searchAdapter = new SearchAdapter(SearchByNameFragment.this, favs, this);

		// Registering makes auto-location changes call onChange; refreshLocationRequest asks for a
		// new fix.
		if (Settings.getInstance().getAutoLocation() != null) {
			Settings.getInstance().getAutoLocation().register(this);
			Settings.getInstance().getAutoLocation().refreshLocationRequest();
		}
		setListAdapter(searchAdapter);
		// Binds the adapter with no search feed until the first result comes in.
		searchAdapter.updateContext(null);
		expandAllGroups();

	}

	/**
	 * Returns "" when no text has been saved yet.
	 */
	private String getDefaultValue() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		return pref.getString("de.evveza.SeachActivity.SEARCH_TEXT", "");
	}

	/**
	 * FeedProxy may call this off the main thread, so every view change goes through
	 * runOnUiThread. A SearchFeed updates the list; a Location rebuilds the adapter from the saved
	 * favorites; anything else only hides the progress cover once the proxy reports it is idle.
	 */
	@Override
	public void update(Observable observable, Object data) {
		Log.v("SearchByNameFragment", "update! " + (data!=null?data.toString():"null"));
		if (data instanceof SearchFeed) {
			Log.v("SearchByNameFragment", data.toString());
			final SearchFeed aSf = (SearchFeed) data;
			ensureList(aSf);
			int selected = -1;
			// The coordinates are set only by the locating paths. They are used once to pick the
			// nearest result and then reset, so a later name search does not jump to a selection.
			if (com.mg.framework.talnelio.model.Location.isGeocoordinates(latitude, longitude)) {
				selected = ((SearchFeed) data).findNearestLocation((float) latitude, (float) longitude);
				latitude = 0;
				longitude = 0;
			}
			final int selEntry = selected;
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
						// An empty feed shows the no-result message, but the list is still
						// rebound.
						if (aSf.isEmpty()) {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_no_result_for_gps), Toast.LENGTH_LONG).show();
						}
						setListAdapter(searchAdapter);
						expandAllGroups();

						if (selEntry != -1) {
							// The nearest entry is selected as a child of group 0.
							getExpandableListView().setSelectedChild(0, selEntry, true);
						}

						hideActionBarProgress();
					}
				});
			}
		}
		else if (data instanceof com.mg.framework.talnelio.model.Location) {
			Log.v("SearchByNameFragment", "class " + data.getClass().getName());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					searchAdapter = new SearchAdapter(SearchByNameFragment.this, Settings.getInstance().getFavorites(), SearchByNameFragment.this);
					searchAdapter.updateContext(null);
					setListAdapter(searchAdapter);
					expandAllGroups();
				}
			});
		}
		else {
			if (feedProxy != null && !feedProxy.inOperation()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Expands each group the adapter reports; needs the adapter and the list view to exist.
	 */
	void expandAllGroups() {
		if (searchAdapter != null) {
			ExpandableListView e = getExpandableListView();
			for (int at = 0; at < searchAdapter.getGroupCount(); ++at) {
				e.expandGroup(at);
			}
		}
	}

	/**
	 * Opens the favorites ordering screen; this requires MainActivity as the host.
	 */
	@Override
	public void onSettingsClick() {
		MainActivity main = (MainActivity) getActivity();
		main.openFragment(new ResortFragment(), true);
	}

	/**
	 * Offline, only a toast is shown. Online, a background thread converts the entry to an
	 * AlertsProLocation. Entries without a center id get a "not supported" dialog; others are
	 * added to favorites, logged to analytics, and then the list is rebound and scrolled to the
	 * new entry, the server registration is updated, and the screen closes.
	 */
	@Override
	public void onFavoriteClick(View aView, final int group, final int position) {
		Log.v("SearchByNameFragment", "OnFavoriteClick " + position);
		final com.mg.framework.talnelio.model.Location location = searchAdapter.getLocation(group, position);
		if(getActivity() !=null && !AlertsProUrlBuilder.isOnline(getActivity().getApplicationContext())) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String to = getString(R.string.text_check_connection_alert);
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), to, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
		else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					final Activity a = getActivity();

					if (a != null) {
						final AlertsProLocation l = new AlertsProLocation(location);
						// A center id of -1 marks a place that cannot be a favorite; the else
						// branch below shows the dialog instead.
						if (l.getCenterId() != -1) {
							searchAdapter.getFavorites().add(l);

							// Analytics category is "tutorial" when the caller tag is
							// TutorialActivity's simple name, and "search" otherwise.
							AnalyticsHelper.sendAnalyticEvent(comeFrom != null && comeFrom.equals(TutorialActivity.class.getSimpleName()) ? "tutorial" : "search", "Favorite added");
							AnalyticsHelper.logFacebookCustomEvent("Add Favourite");

							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setListAdapter(searchAdapter);
									expandAllGroups();

									int[] selected = searchAdapter.findLocation(l);
									if (selected != null && selected[0] > -1) {
										getExpandableListView().setSelectedChild(selected[0], selected[1], true);
									}

									final Favorites favs = searchAdapter.getFavorites();
									/**
									 * informs the reg service of the newly added location
									 */
									Runnable r = new Runnable() {
										@Override
										public void run() {
											// Favorites are saved into Settings only when the
											// server registration returns true.
											if (updateServerLocations(a, favs)) {
												Settings.getInstance().setFavorites(favs);
											}
										}
									};

									Thread t = new Thread(r);
									t.start();
									// The activity may be finishing by the time this runs, so
									// toast failures are logged rather than thrown.
									try {
										Toast.makeText(a.getBaseContext(), getString(R.string.favorite_added), Toast.LENGTH_LONG).show();
									} catch (java.lang.NullPointerException e) {
										Log.e("SearchByNameFragment", e + " in onFavoriteClick(View, int, int): cannot show Toast");
									} catch (java.lang.IllegalStateException e) {
										Log.e("SearchByNameFragment", e + " in onFavoriteClick(View, int, int): cannot show Toast");
									}

									// Unless holdOpenSearchField is set, an expanded field is
									// collapsed; in every other case it is expanded and its query
									// cleared. The back stack is popped only when the search menu
									// item exists.
									if (searchMenuItem != null) {
										if (!holdOpenSearchField && MenuItemCompat.isActionViewExpanded(searchMenuItem))
											MenuItemCompat.collapseActionView(searchMenuItem);
										else {
											MenuItemCompat.expandActionView(searchMenuItem);
											searchView.setQuery("", true);
										}

										if (a instanceof FragmentActivity) {
											FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
											if (fm != null) {
												try {
													fm.popBackStack();
												} catch (IllegalStateException e) {
													Log.e("SearchByNameFragment", e + " in onFavoriteClick(): cannot close fragment");
												}
											}
										}

									}

								}
							});
						} else {
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										AlertDialog.Builder builder = new AlertDialog.Builder(a);
										builder.setMessage(getString(R.string.txt_loc_not_supported)).setCancelable(true)
												.setNegativeButton(getActivity().getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
										AlertDialog alert = builder.create();
										alert.show();
									} catch (java.lang.IllegalStateException e) {
										Log.e("SearchByNameFragment", e + " in onFavoriteClick(...): cannot show information dialog");
									}
								}
							});
						}
					}
				}
			};

			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Returns false without a request when the context or favorites are null or no registration id
	 * is stored. Otherwise one request lists every AlertsProLocation favorite as an area with its
	 * center id, and the result of AlertRegisterService.register is returned. Entries that are
	 * auto-location providers are checked first and are never added as areas.
	 */
	public static boolean updateServerLocations(Context context, Favorites favs) {
		boolean ret = false; // no connection or locations

		if (context != null && favs != null) {

			AlertRegisterService.RequestBuilder requestBuilder = new AlertRegisterService.RequestBuilder();


			AlertsProAutoLocationProvider autoLocation = null;
			boolean submitted = false;

			String registrationId = MainActivity.getRegistrationId(context);
			if (registrationId != null) {
				requestBuilder.appId("com.mg.alertspro").language().region().token(registrationId).tokenType("GCMS");
				for (int at = 0; at < favs.size(); ++at) {
					com.mg.framework.talnelio.model.Location l = favs.get(at);
					if (l instanceof AlertsProAutoLocationProvider) {
						autoLocation = (AlertsProAutoLocationProvider) l;
					} else if (l instanceof AlertsProLocation) {
						AlertsProLocation al = (AlertsProLocation) l;
						requestBuilder.addArea(al.getAreaId(), al.getAreaType(), al.getCenterId());
						if (!submitted && autoLocation != null) {
							// check if our autolocation is in the list
							submitted = (al.getAreaId().equals(autoLocation.getAreaId()) && al.getAreaType().equals(autoLocation.getAreaType()));
						}
					}
				}
				ret = AlertRegisterService.register(requestBuilder);
			}
		}
		return ret;
	}

	/**
	 * Turns the action-bar title back on for the host activity before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
		super.onDestroy();
	}

	/**
	 * Asks for confirmation in a dialog that cannot be cancelled. On yes, the row is flashed red
	 * and faded for 500 ms, the favorite is deleted, the list is rebound, push settings and the
	 * cache entry for that location are removed, and the server registration is updated on a
	 * background thread.
	 */
	@Override
	public void onDeleteClick(final View aView, final int group, final int position) {
		Log.v("SearchByNameFragment", "OnDeleteClick " + position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getString(R.string.fav_del_txt)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final com.mg.framework.talnelio.model.Location l = searchAdapter.getLocation(group, position);
				if (l != null) {

					// The row is the parent of the clicked delete view. It is hidden during the
					// fade, then made visible and white again after 500 ms, because the list
					// reuses row views after it is rebound.
					final View row = (View) aView.getParent();
					if (row != null) {
						row.setBackgroundColor(ContextCompat.getColor(row.getContext(), R.color.fav_red));
						Animation an = AnimationUtils.loadAnimation(row.getContext(), R.anim.disappear);
						if (an != null) {
							an.setDuration(500);
							an.setInterpolator(new AccelerateDecelerateInterpolator());
							row.setVisibility(View.GONE);
							row.startAnimation(an);
						}
					}

					searchAdapter.getFavorites().delete(l);
					row.postDelayed(new Runnable() {
						@Override
						public void run() {
							row.setVisibility(View.VISIBLE);
							row.setBackgroundColor(Color.WHITE);
						}
					}, 500);

					AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "search", "Favorite deleted");
					setListAdapter(searchAdapter);
					expandAllGroups();
					removePushSetting(l, getActivity().getApplicationContext());
					AlertsProApplication.removeFromCache(l);
					/**
					 * informs the reg service of the delete location
					 */
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// Reads the favorites after the deletion, so the server gets the list
							// without the removed place.
							Favorites favs = searchAdapter.getFavorites();
							if (updateServerLocations(getActivity(), favs)) {
								Settings.getInstance().setFavorites(favs);
							}
						}
					};

					Thread t = new Thread(r);
					t.start();
				}
				dialog.cancel();

			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Removes one preference per warning type, with each key built by
	 * PushSettingsFragment.getPrefKey for this location; commit() writes them at once.
	 */
	protected static void removePushSetting(com.mg.framework.talnelio.model.Location l, Context c) {
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = preferences.edit();

		Warning.WarnType[] types = Warning.getAllWarnTypes();
		for (Warning.WarnType type : types) {
			ed.remove(PushSettingsFragment.getPrefKey(type, l));
		}
		ed.commit();
	}

	/**
	 * Returns the SearchView text, or "" when the menu has not created the search view yet.
	 */
	public String getSearchText() {
		TextView s = null;
		if (searchView == null && s != null && s.getText() != null)
			return s.getText().toString();
		else if (searchView != null)
			return searchView.getQuery().toString();
		return "";
	}

    /**
     * Posted by onQueryTextChange; it runs on the thread of the Handler created there and searches
     * the field's current text rather than the text seen at posting time.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			String textToSearch = getSearchText();
			startSearch(textToSearch);
			// Logs the time since the last scheduling keystroke (set in onQueryTextChange), then
			// resets the timer.
			Log.v("SearchByNameFragment", "duration " + (System.currentTimeMillis()-mStartTime));
			mStartTime = System.currentTimeMillis();
		}
	};
	private Handler mHandler;
	private long mStartTime;

	/**
	 * Picks the best enabled provider for coarse accuracy. A last known fix is fetched at once;
	 * otherwise one update is requested on the main looper, or repeated 2000 ms updates on older
	 * APIs, which searchListener stops after the first fix. A SecurityException leaves the
	 * progress cover shown, and other runtime failures clear locationManager so the next tap
	 * starts a new request.
	 */
	private void requestLocation() {
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
		{
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.location_error), Toast.LENGTH_LONG).show();
			rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.GONE);
			return;
		}

		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

			String bestProvider = locationManager.getBestProvider(criteria, true);
			// Clears any old fix, so only a fix from this request can be fetched.
			longitude = latitude = 0;

			if (bestProvider != null) {
				try {
					Location apos = locationManager.getLastKnownLocation(bestProvider);
					if (apos != null) {
						latitude = apos.getLatitude();
						longitude = apos.getLongitude();
						Log.v("SearchByNameFragment", "getLastKnownLocation " + bestProvider + " " + latitude + "/" + longitude + " " + new Date(apos.getTime()));
						feedProxy.fetchLocation((float) latitude, (float) longitude);
						return;
					} else {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							locationManager.requestSingleUpdate(bestProvider, searchListener, getActivity().getMainLooper());
						} else {
							locationManager.requestLocationUpdates(bestProvider, 2000, 0, searchListener, getActivity().getMainLooper());
						}
					}
				} catch (java.lang.SecurityException e) {
				}

				rootView.findViewById(R.id.ll_progress_cover).setVisibility(View.VISIBLE);
			} else
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.location_error), Toast.LENGTH_LONG).show();
		} catch (IllegalArgumentException e) {
			Log.e("SearchByNameFragment", "IllegalArgumentException ", e);
			locationManager = null;
		} catch (RuntimeException e) {
			Log.e("SearchByNameFragment", "RuntimeException ", e);
			locationManager = null;

		}
	}

	/**
	 * Resets the item set by onMenuLocateClick. Below Honeycomb, or when no item is stored,
	 * nothing happens; collapsing the action view happens only from Ice Cream Sandwich on.
	 */
	private void hideActionBarProgress() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && progressItem != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				progressItem.collapseActionView();
			progressItem.setActionView(null);
			progressItem = null;
		}
	}

	// search location once
	private LocationListener searchListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (locationManager != null) {
				if (location != null) {
					Log.v("SearchByNameFragment", "onLocationChanged " + location.getProvider());
				}
				locationManager.removeUpdates(this);
				locationManager = null;

				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
					feedProxy.fetchLocation((float) latitude, (float) longitude);
				}

				hideActionBarProgress();

			} else
				Log.e("SearchByNameFragment", "no locationManager!");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v("SearchByNameFragment", "onStatusChanged");

		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v("SearchByNameFragment", "onProviderEnabled");

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v("SearchByNameFragment", "onProviderDisabled");

			// Tells the user when a provider is turned off while a request may be waiting on it.
			Toast.makeText(SearchByNameFragment.this.getActivity().getApplicationContext(), getString(R.string.location_error), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * A changed auto location rebuilds the adapter from the favorites in Settings on the UI
	 * thread; a null location or a detached fragment is ignored.
	 */
	@Override
	public void onChange(com.mg.framework.talnelio.model.Location l) {
		if(l !=null) {
			Log.v("SearchByNameFragment", "class " + l.getClass().getName());
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						searchAdapter = new SearchAdapter(SearchByNameFragment.this, Settings.getInstance().getFavorites(), SearchByNameFragment.this);
						searchAdapter.updateContext(null);
						setListAdapter(searchAdapter);
						expandAllGroups();

					}
				});
			}
		}
	}
}
