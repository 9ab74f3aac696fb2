/*
 * Shows the user's favorite locations as a list of warning summaries, optionally topped by a
 * severe weather report header, and routes taps to detail, map or web-view screens. onCreateView
 * wires the list, pull-to-refresh, floating button and footer, and several lifecycle callbacks and
 * listeners rebuild the adapter through createAdapter, which makes one WarningFragmentEntry per
 * favorite and subscribes this fragment to each AutoLocation. The favorites listener is added in
 * onResume, the AutoLocation listeners in createAdapter, and both are dropped in onPause. The
 * static selectedIds and currentlyRefreshing are shared by all instances, and unRegisterRefresh
 * stops the pull-to-refresh spinner once currentlyRefreshing has emptied. WarningFragmentEntry
 * carries one location's display state and round-trips it through JSON for the details screen.
 */
package de.evveza.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.R;
import de.evveza.SevereWeatherReport;
import de.evveza.SevereWeatherReportManager;
import de.evveza.Warning;
import de.evveza.model.WarningSet;
import de.evveza.parser.WarningsForArea;
import de.evveza.tools.StoreTools;
import de.evveza.ui.FloatingActionButton;
import de.evveza.ui.adapters.WarningsFragmentAdapter;
import de.evveza.ui.listeners.SevereWeatherReportEventListener;
import de.evveza.ui.listeners.SevereWeatherReportManagerEventListener;
import de.evveza.ui.views.AutoSizeSingleLineTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WarningsFragment extends Fragment implements AutoLocation.LocationChangedListener,
		Favorites.FavoritesChangedListener {

	/**
	 * Static, so it is shared by every instance and caller; registerRefresh adds entries,
	 * unRegisterRefresh removes them, and the spinner is switched off only after the list has
	 * emptied.
	 */
	private static final List<Location> currentlyRefreshing = new ArrayList<>();

	private ListView list;
	private WarningsFragmentAdapter listAdapter;
	private FloatingActionButton fab;
	/**
	 * Last decision made by setFabState; it is kept when the list has no child to measure, so the
	 * button then stays as it was.
	 */
	private boolean showFab = false;
	/**
	 * Static, so the value outlives fragment instances; it is read back through getSelectedIds.
	 */
	static private String selectedIds = null;
	private MainActivity activity;
	private SevereWeatherReportManager mSWRManager;
	private SevereWeatherReportManagerEventListener mSWRListener;
	private SevereWeatherReportHeaderHolder mSWRHolder;
	private View rootView;
	/**
	 * Row last opened in the large-display layout; a click on the severe weather report header
	 * deactivates it.
	 */
	private View selectedListItem;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static WarningsFragment newInstance() {
		return new WarningsFragment();
	}

	/**
	 * Releases the adapter's registrations; onResume builds a fresh adapter rather than reusing
	 * this one.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (listAdapter != null)
			listAdapter.unregister();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The manager outlives this instance, which added its listener in initSWReportHeader().
		if (mSWRManager != null)
			mSWRManager.removeSevereWeatherReportListener(mSWRListener);
	}

	/**
	 * The id is stored only while an adapter exists; before one has been built the call does
	 * nothing and the value is dropped. Otherwise the adapter is rebuilt afterwards so the new
	 * value can take effect.
	 */
	public void updateArguments(final String s) {
		if (listAdapter != null) {
			updateSelectedId(s);
			refreshAdapter();
		}
	}

	public static void updateSelectedId(final String s) {
		WarningsFragment.selectedIds = s;
		Log.v("WarningsFragment", "updateId >" + s + "<");
	}

	public static String getSelectedIds() {
		return selectedIds;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(R.string.app_name);
				actionBar.setSubtitle(null);
			}
		}
		
		// The host must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) this.getActivity();
		rootView = inflater.inflate(R.layout.fragment_warnings, container, false);

		if (rootView != null) {

			list = (ListView) rootView.findViewById(R.id.fraglist);

			if (list != null) {
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						Object item = list.getItemAtPosition(position);
						// Header and footer rows are not WarningFragmentEntry objects, so only
						// favorite rows pass this check.
						if (item != null && item instanceof WarningFragmentEntry && activity != null) {

							AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Open Warn details");

							final WarningFragmentEntry set = (WarningFragmentEntry) item;
							final JSONObject jsonObject = (set).getJSONObject();

							// getJSONObject returns null when the entry has no location or its
							// warnings are not loaded yet, so such a row opens nothing, although
							// the analytics events are still sent.
							if (jsonObject != null) {
								// Small displays replace the screen; large displays put the
								// details into the secondary pane and remember the row so it can
								// be deactivated later.
								if (!MainActivity.isLargeDisplay) {
									activity.openFragment(WarningDetailsFragment.newInstance(jsonObject.toString()));
								} else {
									activity.openFragment(null, WarningDetailsFragment.newInstance(jsonObject.toString()), false);
									selectedListItem = view;
								}
							}

							if (set.getLocation() != null) {
								AnalyticsHelper.sendAnalyticEvent("choose_favorite_city", set.getLocation().getName());
							}
						}
					}
				});
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
						Object item = list.getItemAtPosition(position);

						if (item != null && item instanceof WarningFragmentEntry) {
							final Location l = ((WarningFragmentEntry) item).getLocation();
							if(l != null) {
								// A long press opens the warn map for that location on small
								// displays and asks whether to delete the favorite on large ones.
								if(!MainActivity.isLargeDisplay)
									activity.openFragment(StoreTools.getWarnMapsFragmentInstance(activity,l));
								else
									favDeleteDialog(l);
							}
						}
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});

				// Single choice mode keeps the opened row highlighted next to the details pane.
				if (MainActivity.isLargeDisplay) {
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
			}

			swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.list_swipe_container);
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setColorSchemeResources(R.color.ap_accent);
				swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
				swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						// Pull-to-refresh clears the cache and rebuilds the list, redraws the
						// header and forces a new auto-location fix; the spinner is stopped later
						// via unRegisterRefresh.
						WarningsFragment.this.refreshList();
						setSWReportHeader();
						if (activity != null) {
							activity.forceAutolocationUpdate(true);
						}
					}
				});
			}

			fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
			if (fab != null) {
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (activity != null) {
							activity.openFragment(StoreTools.getTheWarnMapsFragment(activity));
							AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Open WarnMap via FloatingActionButton");
						}
					}
				});
			}

			final int listPreferredItemHeight;
			if (list != null) {
				// The preferred item height serves both as the footer height and as the row height
				// estimate in setFabState.
				listPreferredItemHeight = Math.round(getListPreferredItemHeight(getActivity().getApplicationContext()));

				View footer = inflater.inflate(R.layout.fragment_warnings_footer, container, false);
				if (footer != null) {
					footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listPreferredItemHeight));
					// The footer is one preferred item tall and added with isSelectable false, so
					// taps on it do nothing; it still counts in totalItemCount for setFabState.
					list.addFooterView(footer, null, false);
				}

				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
						if (view.getId() == list.getId()) {
							setFabState(view, totalItemCount, listPreferredItemHeight);
						}
					}
				});
			}

			initSWReportHeader();

			// Being offline only shows a toast; the list is built regardless.
			if (!AlertsProUrlBuilder.isOnline(getActivity().getApplicationContext())) {
				Toast toastMobile = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG);
				toastMobile.show();
			}

		}

		return rootView;
	}

	/**
	 * Called from onScroll and onConfigurationChanged; it shows or hides the button from an
	 * estimated scroll offset rather than a measured one.
	 */
	private void setFabState(final AbsListView list, final int totalItemCount, final int listPreferredItemHeight) {
		if (this.fab != null && list != null) {

			boolean isEndReached = false;
			View firstChild = list.getChildAt(0);
			if (firstChild != null) {
				// the fab is shown once the list is scrolled to its end
				int scrollY = (-firstChild.getTop()) + list.getFirstVisiblePosition() * listPreferredItemHeight;
				// The range is total content height minus visible height minus half an item, so
				// the end counts as reached half an item early. Example: 20 rows of 48 px in a 600
				// px list give 960 − 600 − 24 = 336, so scrollY 336 shows the button and 335 hides
				// it; the half item uses integer division.
				int scrollRange = Math.round(totalItemCount * listPreferredItemHeight - list.getHeight() - listPreferredItemHeight / 2);
				isEndReached = (scrollRange <= scrollY);
				this.showFab = isEndReached;
			}

			this.fab.setAnimatedVisibility(showFab);
		}
	}

	/**
	 * Synchronized on the fragment instance. Entries follow the favorites order, and every
	 * AutoLocation favorite gets this fragment as its listener, so onChange fires when it changes.
	 * New entries hold no warnings (symbol −1, empty time) until their setters are called.
	 */
	private synchronized WarningsFragmentAdapter createAdapter() {
		Settings settings = Settings.getInstance();
		Favorites favs = settings.getFavorites();

		List<WarningFragmentEntry> values = new ArrayList<>();

		for (int i = 0; i < favs.size(); i++) {
			values.add(new WarningFragmentEntry(favs.get(i), this.getActivity()));
			if (favs.get(i) instanceof AutoLocation) {
				AutoLocation autoLocation = (AutoLocation) favs.get(i);
				autoLocation.register(this);
			}
		}

		return new WarningsFragmentAdapter(this.getActivity(), values);
	}

	@Override
	public void onResume() {
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(this.getString(R.string.app_name));
				actionBar.setSubtitle(null);
			}
		}

		if (MainActivity.isLargeDisplay && activity != null) {
			activity.forceShowSecondaryFragmentOnLargeDisplay();
		}

		Favorites favs = Settings.getInstance().getFavorites();
		if (favs != null) {
			// Matched by favs.unregister in onPause, so favorite edits reach onFavoritesChange
			// only while the fragment is resumed.
			favs.register(this);
		}

        // Requires onCreateView to have set list, because refreshAdapter calls list.setAdapter
        // without a null check.
        refreshAdapter();

		super.onResume();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (!MainActivity.isLargeDisplay) {
			if (getActivity() instanceof AppCompatActivity) {
				ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(this.getString(R.string.app_name));
					actionBar.setSubtitle(null);
				}
			}
		}
		// setSWReportHeader posts its work to the UI thread and ends with its own refreshAdapter,
		// so the adapter is rebuilt once more after the rebuild below.
		setSWReportHeader();

        refreshAdapter();
	}


	@Override
	public void onPause() {
		super.onPause();

		// Undoes both kinds of registration, the favorites listener from onResume and the
		// AutoLocation listeners from createAdapter, so onChange and onFavoritesChange stop
		// arriving while paused.
		Settings settings = Settings.getInstance();
		Favorites favs = settings.getFavorites();

		if (favs != null) {
			favs.unregister(this);
			for (int i = 0; i < favs.size(); i++) {
				if (favs.get(i) instanceof AutoLocation) {
					AutoLocation autoLocation = (AutoLocation) favs.get(i);
					autoLocation.unregister(this);
				}
			}
		}
	}

	/**
	 * Differs from refreshAdapter only in sending a refresh analytics event and clearing the
	 * application cache before the new adapter is built.
	 */
	private void refreshList() {
		if (getActivity() != null && !AlertsProUrlBuilder.isOnline(getActivity().getApplicationContext())) {
			Toast toastMobile = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG);
			toastMobile.show();
		}
		if (activity != null) {
			AnalyticsHelper.sendAnalyticEvent(activity.getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Refresh");
		}

		if (listAdapter != null) {
			// The old adapter's animation is stopped and its registrations are dropped before it
			// is replaced, so it no longer reacts once detached.
			listAdapter.stopRunningAnimation();
			listAdapter.unregister();
		}

        AlertsProApplication.clearCache();
		listAdapter = createAdapter();
		
		list.setAdapter(listAdapter);

	}

    private void refreshAdapter() {
        if (getActivity() != null && !AlertsProUrlBuilder.isOnline(getActivity().getApplicationContext())) {
            Toast toastMobile = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG);
            toastMobile.show();
        }
        if (listAdapter != null) {
            listAdapter.stopRunningAnimation();
            listAdapter.unregister();
        }

        listAdapter = createAdapter();

        list.setAdapter(listAdapter);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The application context is preferred and the activity is the fallback; c stays null when
		// detached, and getListPreferredItemHeight dereferences its argument.
		Context c = null;
		if(getActivity() != null) {
			if(getActivity().getApplicationContext() != null) c = getActivity().getApplicationContext();
			else c = getActivity();
		}
		int listPreferredItemHeight = Math.round(getListPreferredItemHeight(c));

		if (fab != null && list != null) {
			// Hidden first so that setFabState decides afresh from the new layout;
			// setAnimatedVisibility then shows the button again if the end is reached.
			this.fab.setVisibility(View.INVISIBLE);
			setFabState(list, list.getCount(), listPreferredItemHeight);
		}

        refreshAdapter();
	}

	/**
	 * Inflates the report header once; every field is null when the context, the root or the
	 * inflation is missing, so callers test swReportHeaderView and each child before use.
	 */
	private static class SevereWeatherReportHeaderHolder {

		public final View swReportHeaderView;
		public final AutoSizeSingleLineTextView title;
		public final TextView subtitle;
		public final ImageView image;
		public final ProgressBar progress;

		public SevereWeatherReportHeaderHolder(Context context, ViewGroup root) {
			if (context != null && root != null) {
				// root supplies layout params only; with attachToRoot false, adding the view is
				// left to addHeaderView in setSWReportHeader.
				this.swReportHeaderView = LayoutInflater.from(context).inflate(R.layout.fragment_warnings_listsevereweatherreportcardheader, root, false);
				if (swReportHeaderView != null) {
					this.title = (AutoSizeSingleLineTextView) this.swReportHeaderView.findViewById(R.id.listheader_title);
					this.subtitle = (TextView) this.swReportHeaderView.findViewById(R.id.listheader_subtitle);
					this.image = (ImageView) this.swReportHeaderView.findViewById(R.id.listheader_image);
					this.progress = (ProgressBar) this.swReportHeaderView.findViewById(R.id.listheader_progress);
				} else {
					this.title = null;
					this.subtitle = null;
					this.image = null;
					this.progress = null;
				}
			} else {
				this.swReportHeaderView = null;
				this.title = null;
				this.subtitle = null;
				this.image = null;
				this.progress = null;
			}
		}
	}

	/**
	 * Each call adds one entry, duplicates included, so every registerRefresh needs its own
	 * unRegisterRefresh before the list can empty.
	 */
	public static void registerRefresh(Location l) {
		if (l != null)
			currentlyRefreshing.add(l);
	}

	/**
	 * List.remove drops only the first equal entry. new Handler() binds to the calling thread's
	 * Looper, so the caller's thread needs one, and runOnUiThread then moves the view change onto
	 * the UI thread.
	 */
	public static void unRegisterRefresh(final Activity activity, Location l) {
		if (l != null)
			currentlyRefreshing.remove(l);
		// Also true when l is null or was never registered and the list was already empty; the
		// spinner is then switched off 1000 ms later, looked up by id in the given activity.
		if (currentlyRefreshing.size() == 0 && activity != null) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) activity
									.findViewById(R.id.list_swipe_container);
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
						}
					});
				}
			}, 1000);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.list_refresh, menu);
		// The refresh item is hidden whenever the swipe container exists, leaving pull-to-refresh
		// for refreshing; the catch covers a menu without that item.
		if (swipeRefreshLayout != null) {
			try {
				MenuItem refreshItem = menu.findItem(R.id.menu_item_refresh);
				refreshItem.setVisible(false);
			}
			catch (NullPointerException e) {
				Log.e("WarningsFragment", e + " in onCreateOptionsMenu(Menu, MenuInflater): can't hide menu Item");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_refresh:
				// Menu refreshes also show the spinner, so both refresh paths end in the same
				// unRegisterRefresh stop.
				if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(true);
				}

				refreshList();
				return true;

			case R.id.menu_item_search:
				AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Open Favourites");
				activity.openFragment(new SearchByNameFragment(), true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Display state for one favorite row: location, highest warn level, shown warn type, time
	 * text, weather symbol id and the full warning set. getJSONObject and the String constructor
	 * use the same keys, so an entry can be passed on as text and rebuilt from it.
	 */
	public static class WarningFragmentEntry {

		private Warning.WarnType warnType;
		private Warning.WarnLevel warnLevel;
		private String time = "";
		private int weatherSymbolId;

		private Location location;
		private Context context;
		private WarningSet allWarnings;
		/**
		 * Only stored and returned here; this class never starts or joins the thread.
		 */
		private Thread updateThread;
	    private boolean isAutoLocation;
		
		
		public void setUpdateThread(Thread updateThread) {this.updateThread = updateThread;}
		public Thread getThread() {return this.updateThread;}

		public WarningFragmentEntry(Location l, Context ctx){
			context = ctx;

			location = l;
			weatherSymbolId = -1;
			isAutoLocation = (l instanceof AutoLocation);
		}

		/**
		 * The keys must match getJSONObject. The location is not stored in the JSON but looked up
		 * by id among the current favorites, so it is null if that favorite has been deleted. A
		 * JSONException stops parsing: fields set before it keep their values, and later ones stay
		 * at their defaults (symbol −1, empty time, no warnings).
		 */
		public WarningFragmentEntry(String json, Context ctx) {
			this.context = ctx;
			this.weatherSymbolId = -1;
			final Gson gson = new Gson();
			try {
				JSONObject jsonObject = new JSONObject(json);
				this.isAutoLocation = jsonObject.getBoolean("isautolocation");
				this.location = getFavLocationFromId(jsonObject.getInt("locationid"));
				this.time = jsonObject.getString("time");
				this.warnLevel = Warning.getWarnLevel(jsonObject.getInt("highestwarnlevel"));
				this.warnType = Warning.getWarnTypeFromInteger(jsonObject.getInt("shownwarntype"));
				this.weatherSymbolId = jsonObject.getInt("waetherSymbol");
				// The calendar travels as a Gson JSON string nested inside the JSON object,
				// matching the toJson call in getJSONObject.
				Calendar lastUpdate = gson.fromJson(jsonObject.getString("updatetime"), Calendar.class);
				this.allWarnings = new WarningSet(getAllWarningsFromJson(jsonObject.getJSONArray("allwarnings")), lastUpdate);
			} catch (JSONException e) {
				Log.e("WarningsFragment", e + " in WarningFragmentEntry(String, Context): ", e);
			}

		}

		/**
		 * Returns null after logging when the location is null, when no warning set was ever
		 * given, or when any one warning can't be serialized, so callers must handle null.
		 */
		public JSONObject getJSONObject() {
			JSONObject obj = new JSONObject();
			final Gson gson = new Gson();
			try {

				// A null location throws NullPointerException here, which is caught below.
				obj.put("locationid", location.getId());
				obj.put("isautolocation", this.isAutoLocation);
				obj.put("time", time);
				obj.put("highestwarnlevel", Warning.getWarnLevelAsInteger(warnLevel));
				obj.put("shownwarntype", Warning.getWarnTypeAsInteger(warnType));
				obj.put("waetherSymbol", weatherSymbolId);

				if (this.allWarnings != null && this.allWarnings.getLastUpdate() != null) {
					obj.put("updatetime", gson.toJson(this.allWarnings.getLastUpdate()));
				}
				else {
					// With no update time known, the stamp is set to the minimum update interval
					// plus two minutes ago; for example, an interval of 15 gives now − 17 minutes,
					// so it always lies past that interval.
					Calendar now = Calendar.getInstance();
					now.add(Calendar.MINUTE, - (AlertsProApplication.getMinWarningUpdateInterval()+2));
					obj.put("updatetime", gson.toJson(now));
				}
				JSONArray allWarningsArray = getAllWarningsAsJson();
				// A null array, from missing warnings or from one unserializable warning, makes
				// the whole object null.
				if(allWarningsArray != null)
					obj.put("allwarnings", allWarningsArray);
				else
					obj = null;
			} catch (JSONException e) {
				String location_name = this.location != null ? this.location.getName() : "no value";
				Log.e("WarningsFragment", e + " in getJSONObject(): can not create JSON-Object for Location:"+ location_name);
				obj = null;
			} catch (NullPointerException e) {
				String location_name = this.location != null ? this.location.getName() : "no value";
				Log.e("WarningsFragment", e + " in getJSONObject(): can not create JSON-Object for Location:"+ location_name);
				obj = null;
			}

			return obj;
		}

		/**
		 * All or nothing: one warning whose getJSONObject is null makes the result null, and a
		 * null allWarnings throws NullPointerException on the first size() call, which also yields
		 * null.
		 */
		private JSONArray getAllWarningsAsJson() {
			JSONArray ret = new JSONArray();
			try {
				for (int i = 0; i < this.allWarnings.getWarnings().size(); i++) {
					JSONObject oneWarning = this.allWarnings.getWarnings().get(i).getJSONObject();
					if (oneWarning == null) return null;
					ret.put(oneWarning);
				}
			} catch (NullPointerException e) {
				Log.e("WarningsFragment", e + " in getAllWarningsAsJson()");
				ret = null;
			}
			return ret;
		}

		/**
		 * Elements that fail to parse are logged and skipped, so the result can be shorter than
		 * jarray; an empty array gives an empty list.
		 */
		private static List<WarningsForArea.AreaWarningSet> getAllWarningsFromJson(JSONArray jarray) {
			List<WarningsForArea.AreaWarningSet> ret = new ArrayList<>();

			for (int i = 0; i < jarray.length(); i++) {
				try {
					WarningsForArea.AreaWarningSet oneWarning = new WarningsForArea.AreaWarningSet(jarray.get(i).toString());
					ret.add(oneWarning);
				} catch (JSONException e) {
					Log.e("WarningsFragment", e + " in setAllWarningsFromJson(JSONArray): ", e);
				}
			}
			return ret;
		}
		
		public void setSymbol(int val){
			this.weatherSymbolId = val;
		}
		public void setTime(String time){
			this.time = time;
		}
		public void setWarnLevel(Warning.WarnLevel warnLevel){
			this.warnLevel = warnLevel;
		}
		
		public void setWarnType(Warning.WarnType warnType){
			this.warnType = warnType;
		}
		public void setWarningSet(WarningSet warnings){
			this.allWarnings = warnings;
		}

		public int getSymbol(){
			return this.weatherSymbolId;
		}
		public Warning.WarnType getWarnType(){
			return warnType;
		}
		public List<WarningsForArea.AreaWarningSet> getAllWarnings(){
			// null until setWarningSet or the JSON constructor has supplied a set.
			return allWarnings != null ? allWarnings.getWarnings() : null;
		}

		public Warning.WarnLevel getWarnLevel(){
			return this.warnLevel;
		}

		public String getWarnTypeTitle() {

			String warnTypeTitle = "";

			// Stays an empty string when there is no context or warn type, or when the resource is
			// missing.
			if (context != null && warnType != null) {
				try {
					int nameId = Warning.getNameIdForWarnType(warnType);
					warnTypeTitle = context.getString(nameId);
				} catch (Resources.NotFoundException e) {}
			}

			return warnTypeTitle;
		}

		public Drawable getWarnTypeIcon() {

			Drawable warnTypeIcon = null;

			if (context != null && warnType != null) {
				warnTypeIcon = ContextCompat.getDrawable(context, Warning.getWarnIconIdForWarnType(warnType));
			}

			return warnTypeIcon;
		}

		public String gettime(){
			return this.time;
		}
		
		/**
		 * 0 is returned when there is no context.
		 */
		public int getWarnColor(){
			int warnColor = 0;
			if (context != null) {
				warnColor = ContextCompat.getColor(context, Warning.getWarnColorID(this.warnLevel));
			}
			return warnColor;
		}
		
		public Location getLocation(){
			return this.location;
		}

		public Calendar getLastUpdateDate() {
			return this.allWarnings != null ? this.allWarnings.getLastUpdate() : null;
		}

		/**
		 * findAll can return several favorites with the same id; the auto-location flag picks
		 * between them.
		 */
		private Location getFavLocationFromId(int locationId) {

			Settings settings = Settings.getInstance();
			Favorites favs = settings.getFavorites();
			List<Location> locations = favs.findAll(locationId);
			if (locations.size() > 0) {
				// falls back to the last location if none matches the auto-location flag
				int index = 0;
				for (int i = 0; i < locations.size(); i++) {
					index = i;
					// Example: matches [fixed A, auto B] stop at B when isAutoLocation is true and
					// at A when it is false; [fixed A] with true finds no match and keeps the last
					// index, giving A.
					if (this.isAutoLocation && locations.get(i) instanceof AutoLocation || !this.isAutoLocation && !((locations.get(i)) instanceof AutoLocation))
						break;
				}
				return locations.get(index);
			}
			// An id with no favorite yields null, which getJSONObject later turns into a null
			// result.
			return null;
		}
	}

	/**
	 * Resolves the theme's listPreferredItemHeight attribute and converts it to pixels with the
	 * default display's metrics; returns 0 when the context has no theme, and context must not be
	 * null.
	 */
	public float getListPreferredItemHeight(Context context) {

		float result = 0;

		TypedValue value = new TypedValue();
		DisplayMetrics metrics = new DisplayMetrics();

		if (context.getTheme() != null) {
			context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);

			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			result = TypedValue.complexToDimension(value.data, (metrics));
		}

		return result;
	}

	/**
	 * The manager listener is added once per fragment instance, guarded by the null check, and
	 * removed in onDestroy(). Its callbacks may arrive off the main thread, and setSWReportHeader()
	 * moves to it itself.
	 */
	private void initSWReportHeader() {
		if (this.mSWRManager == null) {
			this.mSWRManager = SevereWeatherReportManager.getInstance();

			mSWRListener = new SevereWeatherReportManagerEventListener() {
				@Override
				public void downloadingSevereWeatherReportStarted() {
					setSWReportHeader();
				}

				@Override
				public void downloadingSevereWeatherReportFinished(SevereWeatherReport swr) {
					// Each finished report gets its own listener, so later in-place updates of
					// that report also redraw the header.
					swr.setSevereWeatherReportListener(new SevereWeatherReportEventListener() {
						@Override
						public void severeWeatherReportUpdated() {
							setSWReportHeader();
						}
					});

					setSWReportHeader();
				}

				@Override
				public void downloadingSevereWeatherReportFailed(final int errorCode) {
					setSWReportHeader();
				}
			};
			mSWRManager.addSevereWeatherReportListener(mSWRListener);
		}
	}

	/**
	 * Reads prefs_showswr (default true) on the calling thread and does all view work on the UI
	 * thread; nothing happens without an activity, preferences or list.
	 */
	@SuppressLint("NewApi")
	private void setSWReportHeader() {

		SharedPreferences mPrefs;
		if(getActivity() != null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		else mPrefs = null;

		if (mPrefs != null) {
			final boolean isEnabled = mPrefs.getBoolean("prefs_showswr", true);

			if (getActivity() != null && list != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The holder is created lazily once and reused, so the same header view is
						// removed and added again on each call.
						if (mSWRHolder == null) {
							mSWRHolder = new SevereWeatherReportHeaderHolder(WarningsFragment.this.getActivity(), list);
						}

						if (mSWRHolder.swReportHeaderView != null) {

							if (listAdapter != null) {
								listAdapter.stopRunningAnimation();
							}
							// The adapter is detached before headers change because ListView on
							// some platform levels throws IllegalStateException from addHeaderView
							// once an adapter is set; the catch below logs that case.
							list.setAdapter(null);

							try {

								if (isEnabled && mSWRManager != null) {

									// Removing first keeps repeated calls from adding the header
									// twice.
									list.removeHeaderView(mSWRHolder.swReportHeaderView);

									final SevereWeatherReport report = mSWRManager.getLastSevereWeatherReport();

									if (report != null) {

										if (report.getTitle() != null && mSWRHolder.title != null)
											mSWRHolder.title.setText(report.getTitle());

										if (report.getSubtitle() != null && mSWRHolder.subtitle != null)
											mSWRHolder.subtitle.setText(report.getSubtitle());

										if (report.getImageBitmap() != null) {

											if (mSWRHolder.image != null) {

												mSWRHolder.image.setImageBitmap(report.getImageBitmap());

												// A visible progress bar means the bitmap has only
												// now arrived, so only then does the image slide in
												// over 300 ms; otherwise it appears at once.
												if (mSWRHolder.progress != null && mSWRHolder.progress.getVisibility() == View.VISIBLE) {

													Animation animation = AnimationUtils.loadAnimation(mSWRHolder.image.getContext(), R.anim.abc_slide_in_top);

													if (animation != null) {
														animation.setDuration(300);
														animation.setInterpolator(new AccelerateDecelerateInterpolator());
														mSWRHolder.image.setVisibility(View.VISIBLE);
														mSWRHolder.image.startAnimation(animation);
													} else {
														mSWRHolder.image.setVisibility(View.VISIBLE);
													}

												} else {
													mSWRHolder.image.setVisibility(View.VISIBLE);
												}
											}

											if (mSWRHolder.progress != null) mSWRHolder.progress.setVisibility(View.GONE);
										} else {

											// With no bitmap yet, the spinner stands in for the
											// image.
											if (mSWRHolder.progress != null) mSWRHolder.progress.setVisibility(View.VISIBLE);
											if (mSWRHolder.image != null) mSWRHolder.image.setVisibility(View.GONE);
										}

										// The click opens the report that is current at this call
										// and clears the highlighted row; a later call attaches a
										// new listener for a newer report.
										mSWRHolder.swReportHeaderView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												openSWR(report);
												if (selectedListItem != null) {
													selectedListItem.setActivated(false);
												}
											}
										});

										list.addHeaderView(mSWRHolder.swReportHeaderView, null, false);

									} else {
										// Without a report, or when the preference disables it,
										// the header is left out.
										list.removeHeaderView(mSWRHolder.swReportHeaderView);
									}

								} else {
									list.removeHeaderView(mSWRHolder.swReportHeaderView);
								}
							} catch (IllegalStateException e) {
								Log.e("WarningsFragment", e + " in setSWReportHeader(): can not set/unset ListHeader");
							}

                            // Runs whether or not the header changed or an exception was logged,
                            // so the list gets an adapter again after the detach above.
                            refreshAdapter();
						}
					}
				});
			}
		}
	}

	/**
	 * The web view opens from the report's update callback, not directly, and updateIfNeeded is
	 * what leads to that callback; large displays show it in the secondary pane, and getString
	 * throws IllegalStateException when detached, which is caught.
	 */
	private void openSWR(final SevereWeatherReport report) {

		if (report != null) {

			AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Open Severe weather report");

			report.setSevereWeatherReportListener(new SevereWeatherReportEventListener() {
				@Override
				public void severeWeatherReportUpdated() {
					try {
						final WebViewFragment wvf = WebViewFragment.newInstanceWithExplicitTitle(report.getContentURL(), getString(R.string.swr_title), null, false, WebViewFragment.SlideInformation.OpenWarnCard);
						if (!MainActivity.isLargeDisplay) {
							activity.openFragment(wvf);
						} else {
							activity.openFragment(null, wvf, false);
						}
					} catch (IllegalStateException e) {
						Log.e("WarningsFragment", e + " in openSWR(SevereWeatherReport): can not open SWR in WebViewFragment");
					}
				}
			});

			report.updateIfNeeded();
		}
	}

	/**
	 * Choosing Yes deletes the favorite and drops its push setting and cache entry at once; a
	 * background thread then updates the server locations. The dialog is not cancelable, so only
	 * Yes or No close it.
	 */
	private void favDeleteDialog(final Location l) {

		final Activity activity = getActivity();

		if (l != null && activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getString(R.string.prefs_del_fav) + " - " + l.getName())
					.setCancelable(false)
					.setPositiveButton(this.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									Favorites favs = Settings.getInstance().getFavorites();
									favs.delete(l);
									SearchByNameFragment.removePushSetting(l, activity.getApplicationContext());
									AlertsProApplication.removeFromCache(l);

									Runnable r = new Runnable() {
										public void run() {
											Favorites favs = Settings.getInstance().getFavorites();

											// Only when the server update returns true are the
											// favorites saved and the list rebuilt on the UI
											// thread from rootView.
											if (SearchByNameFragment.updateServerLocations(activity, favs)) {
												Settings.getInstance().setFavorites(favs);

												activity.runOnUiThread(new Runnable() {
													public void run() {
														ListView list = (ListView) rootView.findViewById(R.id.fraglist);
														if (list != null) {
															if (listAdapter != null) {
																listAdapter.unregister();
															}

															listAdapter = createAdapter();
															list.setAdapter(listAdapter);
														}
													}
												});
											}
										}
									};
									Thread thread = new Thread(r);
									thread.start();

									dialog.cancel();
								}
							}
					)
					.setNegativeButton(this.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

			final AlertDialog alert = builder.create();

			alert.show();
		}
	}

	/**
	 * May be called from any thread, so the adapter swap is posted to the UI thread; nothing
	 * happens before onCreateView has set list.
	 */
	@Override
	public void onFavoritesChange(final Favorites favorites) {
		if (this.list != null) {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (WarningsFragment.this.listAdapter != null) {
							WarningsFragment.this.listAdapter.unregister();
						}
						WarningsFragment.this.listAdapter = createAdapter();
						WarningsFragment.this.list.setAdapter(WarningsFragment.this.listAdapter);
					}
				});
			} catch (IllegalStateException e) {
				Log.e("WarningsFragment", e + " onFavoritesChange(Favorites)");
			}
		}
	}

	/**
	 * An AutoLocation change only redraws the existing rows; unlike onFavoritesChange, no entries
	 * are rebuilt.
	 */
	@Override
	public void onChange(Location l) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		}

	}

}
