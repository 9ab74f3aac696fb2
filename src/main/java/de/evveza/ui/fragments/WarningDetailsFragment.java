/*
 * Shows the details of one warning entry for a location: a horizontal timeline graph of all its
 * warnings, a pager with one description page per warning, a weather button and, on large
 * displays, an embedded warn map. The entry arrives either as an object or as JSON in the
 * arguments, which onCreate parses. initView builds the graph first, because its per-warning start
 * minutes in graphStartPositions are what page changes scroll the graph to. FeedProxy observer
 * registration spans onResume to onPause, and forecasts reach the weather button through
 * setWeather. Favorites, push settings, sharing and launching TalneLio are reached from the
 * options menu and buttons.
 */
package de.evveza.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.EvvezaApplication;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.tools.HardwareTools;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.Warning;
import de.evveza.model.AlertsProLocation;
import de.evveza.parser.WarningsForArea.AreaWarningSet;
import de.evveza.tools.StoreTools;
import de.evveza.tools.WeatherUnits;
import de.evveza.ui.AlertsProPagerTabStrip;
import de.evveza.ui.ShareFactory;
import de.evveza.ui.adapters.WarningsFragmentAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class WarningDetailsFragment extends Fragment implements Observer {

	/**
	 * Argument key for the entry's JSON string; onCreate rebuilds the entry from it.
	 */
	private static final String WARNINGENTRY = "alertspro.warningdetailsfragment.warningentry";
	/**
	 * Argument key for whether the fragment fills the whole large-display layout, which changes
	 * how push settings are opened and whether MainActivity hides its secondary pane.
	 */
	private static final String RUNNING_FULLSCREEN = "alertspro.warningdetailsfragment.fullscreen";

	private ViewPager viewPager;

	private Calendar mStartingTime;

	/**
	 * Warning entry on display; most methods check it for null, because the arguments may carry no
	 * JSON.
	 */
	private WarningsFragment.WarningFragmentEntry set;
	private boolean isRunningFullscreenOnLargeDisplay = false;
	private View rootView;
	private LineGraphView graphView;
	/**
	 * One start minute per warning, in the same order as getAllWarnings(), so a pager position can
	 * be used directly as an index here. Cleared and refilled each time the graph is rebuilt.
	 */
	private final List<Integer> graphStartPositions = new ArrayList<>();
	/**
	 * Delay passed to the first scrollGraphTo call. It is set to 0 after a page change has
	 * scrolled once, so later swipes scroll without waiting.
	 */
	private long graphScrollDelayer = 700;

	private ViewPager.OnPageChangeListener onPageChangeListener;

	// icon size in px
	private int buttonDrawableDimension = 10;

	private FeedProxy feedProxy;
	private WeatherUnits units;

	/**
	 * Keeps the entry only in fields and writes no arguments, unlike the JSON overloads below.
	 */
	public static WarningDetailsFragment newInstance(final WarningsFragment.WarningFragmentEntry set, boolean isRunningFullscreenOnLargeDisplay) {

		final WarningDetailsFragment ret = new WarningDetailsFragment();

		ret.set = set;
		ret.isRunningFullscreenOnLargeDisplay = isRunningFullscreenOnLargeDisplay;

		return ret;
	}

	/**
	 * Same as the overload below with the fullscreen flag off.
	 */
	public static WarningDetailsFragment newInstance(final String warningFragmentEntryJson) {
		return newInstance(warningFragmentEntryJson, false);
	}

	/**
	 * A null JSON string is simply not stored, so onCreate leaves set null and initView then
	 * builds nothing.
	 */
	public static WarningDetailsFragment newInstance(final String warningFragmentEntryJson, boolean isRunningFullscreenOnLargeDisplay) {

		final WarningDetailsFragment ret = new WarningDetailsFragment();

		final Bundle bdl = new Bundle();

		if (warningFragmentEntryJson != null) {
			bdl.putString(WARNINGENTRY, warningFragmentEntryJson);
		}

		bdl.putBoolean(RUNNING_FULLSCREEN, isRunningFullscreenOnLargeDisplay);

		ret.setArguments(bdl);

		return ret;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 35 dp converted to pixels with the app's density scale; a scale of 2.0 gives 70 px for
		// the button icons.
		buttonDrawableDimension = Math.round(35 * AlertsProApplication.sDpiscale);

		// FeedProxy supplies the forecast for the weather button; its observer is added in
		// onResume and removed in onPause and onDestroy.
		feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(this.getActivity().getApplicationContext()));
		feedProxy.setCacheDir(this.getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
		units = new WeatherUnits(this.getActivity().getApplicationContext());

		// Values from arguments override what a factory stored in the fields, but only when the
		// keys are present.
		if (this.getActivity() != null) {
			final Bundle bdl = getArguments();

			if (bdl != null) {
				if (bdl.containsKey(WARNINGENTRY)) {
					final String warnEntryJsonString = bdl.getString(WARNINGENTRY);

					if (warnEntryJsonString != null) {
						this.set = new WarningsFragment.WarningFragmentEntry(warnEntryJsonString, this.getActivity().getApplicationContext());
					}
				}

				if (bdl.containsKey(RUNNING_FULLSCREEN)) {
					isRunningFullscreenOnLargeDisplay = bdl.getBoolean(RUNNING_FULLSCREEN);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);

		if (getActivity() instanceof AppCompatActivity) {
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.alertspro_title_section1));

				// The subtitle stays untouched when the location or its name is missing.
				if (set != null && set.getLocation() != null && set.getLocation().getName() != null) {
					actionBar.setSubtitle(set.getLocation().getName());
				}
			}
		}

		// Not attached to the container here; the fragment framework attaches the returned view.
		rootView = inflater.inflate(R.layout.alertspro_fragment_weatherwarning, container, false);

		initView();

		return rootView;
	}

	/**
	 * Fills rootView from set: with warnings, the graph and the pager; without any, a hint panel
	 * about push settings. The warn map button is wired in both cases. It does nothing until
	 * rootView, set and the activity all exist, and it is called again after every new inflation.
	 */
	@SuppressLint("NewApi")
	private void initView() {

		if (rootView != null && set != null && getActivity() != null) {

			// An empty or null warning list takes the no-warnings branch below.
			if (set.getAllWarnings() != null && set.getAllWarnings().size() > 0) {

				// Must run before the pager is set up, because the page listener and the start
				// scroll read graphStartPositions, which this fills.
				prepareGraph();

				final List<AreaWarningSet> allWarnings = set.getAllWarnings();

				viewPager = (ViewPager) rootView.findViewById(R.id.alertspro_fragment_pager);
				final AlertsProPagerTabStrip pagerTabStrip = (AlertsProPagerTabStrip) rootView.findViewById(R.id.alertspro_pagertabstrip);

				final ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), allWarnings, this.getActivity().getApplicationContext());

				int selectedPageOnStart = 0;

				// No break, so the last matching warning wins: for warnings A/1, B/2, A/1 and an
				// entry of A/1, page 2 is selected.
				for (int i = 0; i < allWarnings.size(); i++) {
					if ((allWarnings.get(i).getType() == set.getWarnType()) && (allWarnings.get(i).getWarnLevel() == set.getWarnLevel())) {
						selectedPageOnStart = i;
					}
				}

				if (viewPager != null) {

					viewPager.setAdapter(mPagerAdapter);

					// A single page can never change, so no listener is registered and the scroll
					// below handles that case.
					if (allWarnings.size() > 1) {
						onPageChangeListener = new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(final int position) {
								// Keeps the tab strip's highlighted dot and colour in step with
								// the selected page's warn level.
								if (position < allWarnings.size()) {

									pagerTabStrip.setCurrentSelected(position);
									pagerTabStrip.setPagerTabStripColor(allWarnings.get(position).getWarnLevel());

								}

								// Scrolls the graph to the selected warning's start minute. The
								// first call uses the initial delay; every later one scrolls at
								// once.
								if ((position < graphStartPositions.size()) && (getActivity() != null) && (graphView != null)) {
									graphView.scrollGraphTo(getActivity(), graphStartPositions.get(position), AlertsProApplication.sDpiscale, graphScrollDelayer);
									graphScrollDelayer = 0;
								}

							}

							@Override
							public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
								// left empty, doing nothing
							}

							@Override
							public void onPageScrollStateChanged(final int state) {
								// left empty, doing nothing
							}
						};

						viewPager.addOnPageChangeListener(onPageChangeListener);
					}
					if (selectedPageOnStart == 0 && graphStartPositions.size() > selectedPageOnStart) {
						// With a single page, or with several whose start page 0 is current
						// already, the graph is scrolled here, because no page change will trigger
						// it. Several pages keep the delay, so a page restored later scrolls last.
						graphView.scrollGraphTo(getActivity(), graphStartPositions.get(selectedPageOnStart), AlertsProApplication.sDpiscale, graphScrollDelayer);
						if (allWarnings.size() == 1)
							graphScrollDelayer = 0;
					}

					// Keeps every page alive, so swiping never rebuilds a description page.
					viewPager.setOffscreenPageLimit(allWarnings.size());
					// For a start page other than 0, this fires onPageSelected, which performs the
					// first graph scroll.
					viewPager.setCurrentItem(selectedPageOnStart);

					// The strip is given the page count, the colour and the current dot
					// explicitly, because onPageSelected does not fire for page 0.
					if (pagerTabStrip != null) {
						pagerTabStrip.setPageIndicator(true);
						pagerTabStrip.setChildCount(allWarnings.size());
						pagerTabStrip.setPagerTabStripColor(allWarnings.get(selectedPageOnStart).getWarnLevel());
						pagerTabStrip.setCurrentSelected(selectedPageOnStart);
					}

				}

			}
			else {

				// handle the no warnings case
				findViewByIdAndSetVisibility(R.id.alertspro_graph_frame, View.GONE);
				// Shows the hint panel in place of the graph frame, footer and pager.
				findViewByIdAndSetVisibility(R.id.alertspro_fragment_pageradapter, View.VISIBLE);

				final TextView tv0 = (TextView) findViewByIdAndSetVisibility(R.id.alertspro_pageradapter_test, View.VISIBLE);
				if (tv0 != null) {
					tv0.setText(getString(R.string.alertspro_location_no_alert));
				}

				final TextView tv1 = (TextView) findViewByIdAndSetVisibility(R.id.alertspro_pageradapter_header, View.VISIBLE);
				if (tv1 != null && set.getLocation() != null) {
					// The header tells whether push is already on for this location.
					if (PushSettingsFragment.pushOn(getActivity().getApplicationContext(), set.getLocation())) {
						tv1.setText(getString(R.string.alertspro_push_enabled_for_location));
					}
					else {
						tv1.setText(getString(R.string.alertspro_push_not_enabled_for_location));
					}
				}

				final ImageView iv = (ImageView) findViewByIdAndSetVisibility(R.id.alertspro_pageradapter_image, View.VISIBLE);

				if (iv != null) {

					// The hint image is decoded at full size; if memory runs out, only a content
					// description is set and the panel still works.
					try {
						iv.setImageResource(R.drawable.hint_push);
					}
					catch (final OutOfMemoryError e) {
						Log.e("WarningDetailsFragment", e + " in initView(): can not set R.drawable.hint_push");
						iv.setContentDescription(getString(R.string.alertspro_image));
					}

					if (set.getLocation() != null) {
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {

								// Push cannot be set for an AutoLocation, so the user is told to
								// align push instead.
								if (!(set.getLocation() instanceof AutoLocation)) {
									final MainActivity main = (MainActivity) getActivity();

									// Phones replace the main fragment. Large displays either fill
									// the secondary pane or, when this fragment runs fullscreen,
									// replace both panes with push settings and the empty
									// fragment.
									if (!MainActivity.isLargeDisplay) {
										main.openFragment(PushSettingsFragment.newInstance(set.getLocation()));
									}
									else {
										if (!isRunningFullscreenOnLargeDisplay) {
											main.openFragment(null, PushSettingsFragment.newInstance(set.getLocation()));
										}
										else {
											main.openFragment(PushSettingsFragment.newInstance(set.getLocation()), main.getTheEmptyFragment(), true, true);
										}

										AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Open Push Settings");
									}
								}
								else {
									showInfoDialog("", getString(R.string.alertspro_align_push));
								}

							}
						});
					}

					iv.bringToFront();
				}

				findViewByIdAndSetVisibility(R.id.alertspro_warndetails_footer, View.GONE);
				findViewByIdAndSetVisibility(R.id.alertspro_fragment_pager, View.GONE);
			}

			// The warn map button exists in both branches and always opens the map for the entry's
			// location.
			final Button btn = (Button) rootView.findViewById(R.id.alertspro_warndetails_warnmaps);

			if (btn != null) {

				// Renders the map icon from the symbol provider at the button icon size and tints
				// it grey.
				final Drawable symbol = getTintedDrawableFromSVG(buttonDrawableDimension, 5000000, R.color.alertspro_color_grey_warnmap_button);

				btn.setCompoundDrawablesWithIntrinsicBounds(symbol, null, null, null);

				// Opens the warn maps fragment for this location in the main pane, with the empty
				// fragment beside it.
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Open WarnMap via Details");

						final MainActivity main = (MainActivity) getActivity();

						main.openFragment(StoreTools.getWarnMapsFragmentInstance(main, set.getLocation()), main.getTheEmptyFragment(), true, true);

					}
				});

			}

		}

	}
	
	/**
	 * Draws the symbol provider's icon for iconCode at dim × dim pixels and wraps it as a
	 * BitmapDrawable. SRC_ATOP tinting replaces the icon's colours with the tint and keeps its
	 * transparency.
	 */
	private Drawable getTintedDrawableFromSVG(int dim, int iconCode, int tintColorID) {
		Drawable symbol = new BitmapDrawable(getActivity().getApplicationContext().getResources(),
				AlertsProApplication.getSymbolProvider(this.getActivity().getApplicationContext()).getIcon(iconCode, dim, dim));
		
		symbol.setColorFilter(ContextCompat.getColor(EvvezaApplication.getAppContext(), tintColorID), PorterDuff.Mode.SRC_ATOP);
		
		return symbol;
	}

	/**
	 * Sizes the graph container to a share of the display height, then builds the graph into it.
	 * Does nothing without rootView or an activity.
	 */
	@SuppressLint("NewApi")
	private void prepareGraph() {

		if (rootView != null && getActivity() != null) {

			// Phones use 55% of the height in landscape and 30% in portrait; large displays use
			// 30% and 20%.
			int height = HardwareTools.getDisplayHeight(getActivity());

			View graph = rootView.findViewById(R.id.alertspro_view_graph_container);
			graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			if (!MainActivity.isLargeDisplay) {
				// Integer division happens before rounding: a 1920 px display gives 1920 / 100 =
				// 19, so a portrait phone gets 19 × 30 = 570 px.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					height = Math.round(height / 100) * 55;
				else
					height = Math.round(height / 100) * 30; // 30%
			}
			else {
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					height = Math.round(height / 100) * 30;
				else
					height = Math.round(height / 100) * 20; // 20%
			}

			// LinearLayout parameters, matching the parent layout of the graph container.
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			graph.setLayoutParams(params);

			// Also fills graphStartPositions, which the pager code uses afterwards.
			initWarningGraph(rootView, set.getAllWarnings());
		}
	}

	/**
	 * Rebuilds the layout for the new orientation instead of letting the activity recreate the
	 * fragment. Afterwards the cached forecast is shown again, because the newly inflated weather
	 * button is blank.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (rootView != null && set != null && set.getAllWarnings() != null && set.getAllWarnings().size() > 0) {
			prepareGraph();
		}

		// populateViewForOrientation inflates a new layout, and its initView call runs
		// prepareGraph again on the new views.
		if (this.getActivity() != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			populateViewForOrientation(inflater, (ViewGroup) getView());
		}

		if (feedProxy != null && set != null) {

			// A non-null result is shown at once; otherwise the observer path in update() shows a
			// later Forecast.
			final Object data = feedProxy.fetchWidgetFeed(set.getLocation(), null);

			if (data != null && rootView != null) {
				setWeather((Forecast) data);
			}

		}

	}

	/**
	 * Clears the fragment's current view hierarchy and inflates the layout into it. Because a root
	 * is passed, inflate attaches the layout and returns that root, so rootView becomes the
	 * fragment's own view.
	 */
	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		viewGroup.removeAllViewsInLayout();

		// rootView has to be replaced before initView, which looks up all child views through it.
		rootView = inflater.inflate(R.layout.alertspro_fragment_weatherwarning, viewGroup);

		// Ensure you call it LAST
		initView();
	}

	/**
	 * Registers for forecast updates, shows whatever forecast is available now, and embeds the map
	 * on large displays.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Pairs with removeObserver in onPause; update() only receives forecasts between these
		// calls.
		feedProxy.setObserver(this);

		if (set != null) {
			final Object data = feedProxy.fetchWidgetFeed(set.getLocation(), null);

			if (data != null && rootView != null) {
				setWeather((Forecast) data);
			}
		}

		initLargeDisplayBenefits();
	}

	/**
	 * Detaches the pager listener and removes the embedded map before the view hierarchy goes
	 * away.
	 */
	@Override
	public void onDestroyView() {

		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(onPageChangeListener);
		}

		// The map child fragment is only added on large displays, under the tag used in
		// initLargeDisplayBenefits.
		if (MainActivity.isLargeDisplay) {
			final FragmentManager fragmentManager = getChildFragmentManager();

			final Fragment map = fragmentManager.findFragmentByTag("alertspro.map");

			if (map != null) {
				fragmentManager
						.beginTransaction()
						.remove(map)
						.commitAllowingStateLoss();
			}
		}

		super.onDestroyView();
	}

	/**
	 * On large displays: hides the secondary pane when running fullscreen, then embeds a warn map
	 * for the location when there are warnings and the layout has a map container.
	 */
	protected void initLargeDisplayBenefits() {

		if (MainActivity.isLargeDisplay) {
			if (rootView != null && getActivity() != null) {

				if (getActivity() instanceof MainActivity) {
					if (isRunningFullscreenOnLargeDisplay) {
						final MainActivity main = (MainActivity) getActivity();
						main.forceHideSecondaryFragmentOnLargeDisplay();
					}

					if (set != null && set.getLocation() != null) {
						if (set.getAllWarnings() != null && set.getAllWarnings().size() > 0) {

							final View container = rootView.findViewById(R.id.alertspro_pager_mapcontainer);

							if (container != null) {

								// Builds and commits the map fragment off the UI thread; the
								// action bar work inside is posted back to the UI thread.
								final Runnable r = new Runnable() {

									@Override
									public void run() {
										final FragmentManager fragmentManager = getChildFragmentManager();

										// The map is created for the same location as the entry;
										// any map click opens the full warn maps fragment.
										Fragment mapFragment = StoreTools.getWarnMapsFragmentInstance(getActivity(), set.getLocation(), false, true);

										if (mapFragment != null) {
											fragmentManager
													.beginTransaction()
													.replace(R.id.alertspro_pager_mapcontainer, mapFragment, "alertspro.map")
													.commitAllowingStateLoss();

											if (mapFragment instanceof GoogleMapsFragment) {
												((GoogleMapsFragment) mapFragment).setOnMapClickListener(new GoogleMap.OnMapClickListener() {
													@Override
													public void onMapClick(LatLng latLng) {

														AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Open WarnMap via Details");

														final MainActivity main = (MainActivity) getActivity();

														main.openFragment(StoreTools.getWarnMapsFragmentInstance(main, set.getLocation()), main.getTheEmptyFragment(), true, true);

													}

												});
											}

										}

										final Activity a = getActivity();

										if (a != null && a instanceof AppCompatActivity) {
											a.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													final ActionBar actionBar = ((AppCompatActivity) a).getSupportActionBar();

													if (actionBar != null && set != null && set.getLocation() != null && set.getLocation().getName() != null) {
														actionBar.setSubtitle(set.getLocation().getName());
													}
												}

											});
										}

									}
								};

								// Starts the background work that adds the embedded map for this
								// location.
								final Thread t = new Thread(r);
								t.start();

							}

						}
					}

				}
			}

		}

	}

	/**
	 * Shows the latest observation's temperature and weather symbol on the weather button. The
	 * work is posted to the UI thread, so both lifecycle methods and update() can call this.
	 */
	private void setWeather(final Forecast fc) {

		if (this.getActivity() != null) {

			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Does nothing without a weather button or an observation.
					final Button btn = (Button) rootView.findViewById(R.id.alertspro_warndetails_weather);

					if (btn != null && fc.getLastObs() != null) {

						btn.setText(String.format("%s%s", fc.getLastObs().getTt(Settings.getInstance()).toString(), getTempUnit()));

						try {
							// The symbol is taken as an integer icon code; if it does not parse or
							// rendering fails, the error is logged and the button keeps its
							// previous drawable.
							final int symbolId = Integer.parseInt(fc.getLastObs().getSymbol().toString());
							final Drawable symbol = getTintedDrawableFromSVG(buttonDrawableDimension, symbolId, R.color.alertspro_color_grey_warnmap_button);

							btn.setCompoundDrawablesWithIntrinsicBounds(symbol, null, null, null);
						}
						catch (final Exception e) {
							Log.e("WarningDetailsFragment", e + " in setWeather(final Forecast): can not set compoundDrawable (WeatherSymbol)");
						}

						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								weatherButton();
							}
						});
					}
				}
			});
		}

	}

	/**
	 * Temperature unit suffix from the current settings; empty if Settings has no instance.
	 */
	private String getTempUnit() {
		final Settings s = Settings.getInstance();

		String tempUnit;

		if (s != null) {
			this.units.refreshUnits(s);

			tempUnit = this.units.getTempUnit();
		}
		else
			tempUnit = "";

		return tempUnit;
	}

	/**
	 * Stops forecast updates while the fragment is not in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		feedProxy.removeObserver(this);
	}

	/**
	 * Removes the observer again and, on phones, clears the location subtitle that onCreateView
	 * set.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		feedProxy.removeObserver(this);

		// remove the subtitle if in phone mode
		if (!MainActivity.isLargeDisplay && getActivity() instanceof AppCompatActivity) {

			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(null);
			}

		}

	}

	/**
	 * Push is offered only for saved favorites with at least one warning, and "add to favorites"
	 * only for locations not yet saved. Share needs an entry and a pager.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.alertspro_menu, menu);

		final Settings s = Settings.getInstance();

		if (s != null) {
			if (set != null && set.getLocation() != null) {

				final Favorites favs = s.getFavorites();

				if (favs != null) {

					// Not a favorite: push hidden, add shown. Favorite with warnings: push shown,
					// add hidden. Favorite without warnings: both hidden.
					if (favs.find(set.getLocation().getId()) == null) {
						menu.findItem(R.id.alertspro_menuitem_warnings_push).setVisible(false);
						menu.findItem(R.id.alertspro_menuitem_warnings_addfav).setVisible(true);
					}
					else {
						// Item is in list
						if (set.getAllWarnings() != null && set.getAllWarnings().size() >= 1) {
							menu.findItem(R.id.alertspro_menuitem_warnings_push).setVisible(true);
							menu.findItem(R.id.alertspro_menuitem_warnings_addfav).setVisible(false);
						}
						else {
							menu.findItem(R.id.alertspro_menuitem_warnings_push).setVisible(false);
							menu.findItem(R.id.alertspro_menuitem_warnings_addfav).setVisible(false);
						}

					}

				}

			}
		}

		final MenuItem item = menu.findItem(R.id.alertspro_menuitem_warnings_share);
		if (item != null) {
			// viewPager is only assigned in the warnings branch of initView, so share stays hidden
			// when there are no warnings.
			item.setVisible(set != null && viewPager != null);
		}

	}

	/**
	 * Returns true for every item handled here and defers all others to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				if (getActivity() != null) {
					// Up navigation pops the activity's back stack instead of finishing the
					// activity.
					getActivity().getSupportFragmentManager().popBackStack();
				}
				break;
			case R.id.alertspro_menuitem_warnings_share:
				if (this.getActivity() != null && viewPager != null && set != null) {
					share(getActivity(), viewPager.getCurrentItem(), set);
				}
				break;
			case R.id.alertspro_menuitem_warnings_push:
				// Push is opened in the same way as from the no-warnings hint image.
				if (set != null && set.getLocation() != null && !(set.getLocation() instanceof AutoLocation)) {
					final MainActivity main = (MainActivity) getActivity();

					if (!MainActivity.isLargeDisplay) {
						main.openFragment(PushSettingsFragment.newInstance(set.getLocation()));
					}
					else {
						if (!isRunningFullscreenOnLargeDisplay) {
							main.openFragment(null, PushSettingsFragment.newInstance(set.getLocation()));
						}
						else {
							main.openFragment(PushSettingsFragment.newInstance(set.getLocation()), main.getTheEmptyFragment(), true, true);
						}
					}

					AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Open Push Settings");

				}
				else {
					showInfoDialog("", getString(R.string.alertspro_align_push));
				}
				break;

			case R.id.alertspro_menuitem_warnings_addfav:
				AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warnmaps", "Add to favourites");
				addLocation();
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Shows a dismissible dialog with a single OK button; it is posted to the UI thread so
	 * background callers can use it.
	 */
	private void showInfoDialog(final String title, final String msg) {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(title);
					builder.setMessage(msg);
					builder.setCancelable(true);
					builder.setNegativeButton(getActivity().getResources().getString(R.string.alertspro_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					// The message view can be looked up only after show(); its text is then
					// centred.
					TextView messageView = (TextView) alert.findViewById(android.R.id.message);
					if (messageView != null) {
						messageView.setGravity(Gravity.CENTER);
					}
				}
			});
		}

	}

	/**
	 * Saves the entry's location as a favorite on a background thread, with a progress view shown
	 * while it runs. On success it reloads this fragment; otherwise it shows a "not saved" toast.
	 */
	private void addLocation() {

		if (set != null && set.getLocation() != null) {

			// Set visible here on the UI thread; both result paths hide it again.
			final View progress = findViewByIdAndSetVisibility(R.id.alertspro_warningsfragmentprogress, View.VISIBLE);

			final Runnable r = new Runnable() {

				@Override
				public void run() {
					final Settings s = Settings.getInstance();
					final Activity a = getActivity();

					if (s != null && a != null) {

						// wrap the entry's location as an AlertsProLocation
						final AlertsProLocation l = new AlertsProLocation(set.getLocation());

						final Favorites favs = s.getFavorites();

						// The favorites list is extended first, but it is stored through
						// setFavorites only after the server accepts it.
						favs.add(l);

						// The server update runs on this background thread; its result decides
						// which UI path follows.
						if (SearchByNameFragment.updateServerLocations(a, favs)) {

							s.setFavorites(favs);

							// Caches the entry under the new location.
							AlertsProApplication.addToCache(l, set);

							a.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									setViewVisibility(progress, View.GONE);

									try {
										Toast.makeText(a.getBaseContext(), getString(R.string.alertspro_location_saved), Toast.LENGTH_LONG).show();
									}
									catch (final IllegalStateException e) {
										Log.e("WarningDetailsFragment", e + " in addLocation(): can not show toast");
									}

									// reload the whole fragment so that the menu is rebuilt for the saved location
									try {
										// Opens a new instance built from the entry's JSON, so
										// onCreateOptionsMenu now sees a favorite, then pops the
										// old back stack entry. A missing activity is logged.
										final MainActivity main = (MainActivity) getActivity();

										if (!MainActivity.isLargeDisplay) {
											main.openFragment(WarningDetailsFragment.newInstance(set.getJSONObject().toString()));
										}
										else {
											main.openFragment(WarningDetailsFragment.newInstance(set.getJSONObject().toString(), true), EmptyFragment.newInstance(), true, true);
										}

										getActivity().getSupportFragmentManager().popBackStack();
									}
									catch (final NullPointerException e) {
										Log.e("WarningDetailsFragment", e + "in addLocation(): cannot reload Fragment after location added");
									}

								}

							});

						}
						else {
							// Failure path: hides the progress view and tells the user the
							// location was not saved.
							a.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									setViewVisibility(progress, View.GONE);
									Toast.makeText(a.getBaseContext(), getString(R.string.alertspro_location_not_saved), Toast.LENGTH_LONG).show();
								}
							});
						}

					}

				}
			};

			final Thread t = new Thread(r);
			t.start();

		}
	}

	/**
	 * Captures the time once, on first use, so every graph computation uses the same "now". A
	 * clone is returned because callers shift it.
	 */
	protected Calendar startingTime() {
		if (mStartingTime == null) {
			mStartingTime = Calendar.getInstance();
		}

		return (Calendar) mStartingTime.clone();
	}

	/**
	 * Moves the given calendar back one day and sets the hour, minute and second to 0. It modifies
	 * and returns the same instance.
	 */
	private Calendar yesterDay(Calendar yesterdayStart) {

		yesterdayStart.add(Calendar.DAY_OF_YEAR, -1);

		yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
		yesterdayStart.set(Calendar.MINUTE, 0);
		yesterdayStart.set(Calendar.SECOND, 0);

		return yesterdayStart;

	}

	/**
	 * Builds a four-day timeline starting at yesterday 00:00, with 5760 minutes on the x axis.
	 * Each warning becomes a two-point line on its own row. The graph is added to the container in
	 * v, and start minutes are recorded for the pager.
	 */
	private void initWarningGraph(View v, final List<AreaWarningSet> allWarnings) {

		if (this.getActivity() != null) {

			Log.v("WarningDetailsFragment", "initWarningGraph");

			// Prevents start minutes from an earlier build adding up after a configuration change.
			graphStartPositions.clear();

			graphView = new LineGraphView(this.getActivity(), "");
			graphView.setScrollable(true);
			graphView.setHorizontalScrollLabels(true);
			graphView.setDrawDataPoints(true);
			graphView.hideYAxis(true);

			graphView.getGraphViewStyle().setGridColor(ContextCompat.getColor(getContext(), R.color.alertspro_color_grey_warnmap_button));
			graphView.getGraphViewStyle().setVerticalGridColor(ContextCompat.getColor(getContext(), R.color.alertspro_color_grey));

			// Each calendar here is a fresh clone, because yesterDay shifts its argument in place.
			final Calendar yesterdayStart = yesterDay((Calendar) startingTime().clone());
			final Calendar now = (Calendar) startingTime().clone();

			long nowMS = now.getTimeInMillis();
			long daystartMS = yesterdayStart.getTimeInMillis();
			// Minutes since yesterday 00:00: at 14:30 today this is 1440 + 870 = 2310. That value
			// marks "now" on the graph.
			float nowDiff = TimeUnit.MILLISECONDS.toMinutes(nowMS - daystartMS);

			graphView.setCurrentTime(nowDiff);

			final Calendar yesterdayStart2 = yesterDay((Calendar) startingTime().clone());

			// Time labels follow the device's 12- or 24-hour setting.
			final DateFormat df = android.text.format.DateFormat.getTimeFormat(this.getActivity().getApplicationContext());

			ArrayList<String> list = new ArrayList<String>();

			// Starts at 2 so the first step raises it to 3 and labels yesterday 00:00.
			int counter = 2;

			// Steps of 120 minutes from 0 to 5760 give 49 slots. Every third one (0, 3, …, 48)
			// gets a time, 17 labels six hours apart; the rest stay empty.
			for (int i = 0; i <= (60 * 24 * 4); i += 120) {
				counter++;

				if (counter == 3) {
					String str = df.format(yesterdayStart2.getTime());
					yesterdayStart2.add(Calendar.MINUTE, 120);
					list.add(str);
					counter = 0;
				}
				else {
					yesterdayStart2.add(Calendar.MINUTE, 120);
					list.add("");
				}
			}

			String[] labels = list.toArray(new String[list.size()]);

			graphView.setHorizontalLabels(labels);

			// Day captions, one per day of the four-day span, starting with yesterday.
			final Calendar yesterdayStart3 = yesterDay((Calendar) startingTime().clone());

			final String[] additionalLabels = new String[4];

			for (int i = 0; i < 4; i++) {
				// Weekday name plus a short date with the year removed.
				additionalLabels[i] = android.text.format.DateFormat.format("EEEE", yesterdayStart3.getTime()) + " " + getShortDateInstanceWithoutYears(Locale.getDefault()).format(yesterdayStart3.getTime());
				yesterdayStart3.add(Calendar.DAY_OF_MONTH, 1);
			}

			graphView.setAdditionalHorizontalLabels(additionalLabels);

			graphView.setCurrentString(getString(R.string.alertspro_now));

			final Calendar yesterdayStart4 = yesterDay((Calendar) startingTime().clone());

			// collect all distinct warn types except OTHER
			final ArrayList<Warning.WarnType> differentWarnTypes = new ArrayList<Warning.WarnType>();
			for (final AreaWarningSet warning : allWarnings) {
				if (!differentWarnTypes.contains(warning.getType()) && warning.getType() != Warning.WarnType.OTHER) {
					differentWarnTypes.add(warning.getType());
				}
			}

			// Types A, OTHER, B, A, OTHER put both A warnings on row 0 and B on row 1, and the two
			// OTHERs on rows 2 and 3.
			int additionalGraphCount = 0;

			for (final AreaWarningSet set : allWarnings) {

				final GraphView.GraphViewData[] data = new GraphView.GraphViewData[2];

				// Timestamps are in seconds. startMinute counts from yesterday 00:00 and is
				// negative for warnings that started before then; endMinute is the warning's
				// duration in minutes.
				final Date startDate = getDate(set.getDtgStart());
				final int startMinute = getMinuteDiv(startDate, yesterdayStart4.getTime());

				final int endMinute = getMinuteDiv(getDate(set.getDtgEnd()), startDate);

				// currently it's the index in the list of differentWarnTypes
				int y = differentWarnTypes.indexOf(set.getType());

				// each OTHER warning gets its own row after the distinct warn types
				if (set.getType() == Warning.WarnType.OTHER) {
					// additionalGraphCount also counts the extra rows for the y-axis bounds below.
					y = differentWarnTypes.size() + additionalGraphCount;

					additionalGraphCount++;
				}

				// cap at the endpoint
				if ((startMinute + endMinute) > (60 * 24 * 4)) {
					// This equals 5760. A warning starting at minute 1800 and lasting 4320 minutes
					// would reach 6120, so it ends at the right edge.
					data[1] = new GraphView.GraphViewData((startMinute + ((60 * 24 * 4) - startMinute)), y);
				}
				else {
					data[1] = new GraphView.GraphViewData(startMinute + endMinute, y);
				}

				// Warnings that began before yesterday start at the left edge.
				if (startMinute < 0) {
					data[0] = new GraphView.GraphViewData(0, y);
				}
				else {
					data[0] = new GraphView.GraphViewData(startMinute, y);
				}

				// Clamped like data[0]; index i belongs to pager page i.
				graphStartPositions.add(startMinute < 0 ? 0 : startMinute);

				// Line colour and thickness follow the warn level, and the icon follows the warn
				// type.
				final GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(getResources());
				seriesStyle.setColor(ContextCompat.getColor(getActivity(), Warning.getWarnColorID(set.getWarnLevel())));
				seriesStyle.setIconID(Warning.getIconIdForWarnType(set.getType()));
				seriesStyle.setThickness(Warning.getGraphThicknessForWarnLevel(set.getWarnLevel()));

				graphView.addSeries(new GraphViewSeries("", seriesStyle, data));

			}

			// zoom
			graphView.setViewPort(nowDiff - 120, (60 * 24 * 4) + 0);

			// re-scale Y-axis: one row per distinct warn type plus one per OTHER warning
			graphView.setManualYAxis(true);
			// Rows run from 0 to rows − 1. In the example above, 2 distinct types + 2 OTHER − 1
			// gives a top row of 3.
			graphView.setManualYAxisBounds(differentWarnTypes.size() + additionalGraphCount - 1, 0);

			// The container sized in prepareGraph.
			final LinearLayout layout = (LinearLayout) v.findViewById(R.id.alertspro_view_graph_container);
			layout.addView(graphView);
		}

	}

	/**
	 * Returns startDate minus currentDate in whole minutes. The result is negative when startDate
	 * is earlier, and toMinutes truncates toward zero.
	 */
	private int getMinuteDiv(Date startDate, Date currentDate) {

		final Calendar start = (Calendar) startingTime().clone();
		start.setTime(startDate);

		final Calendar current = (Calendar) startingTime().clone();
		current.setTime(currentDate);

		long startMS = start.getTimeInMillis();
		long currentMS = current.getTimeInMillis();
		long diff = startMS - currentMS;

		return (int) TimeUnit.MILLISECONDS.toMinutes(diff);
	}

	/**
	 * Converts a timestamp in seconds to a Date.
	 */
	public static Date getDate(final long timeStamp) {
		return new Date(TimeUnit.SECONDS.toMillis(timeStamp));
	}

	/**
	 * Short date format for the locale with the year part removed.
	 */
	public static DateFormat getShortDateInstanceWithoutYears(final Locale locale) {
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// The regex removes each run of y together with the non-letter characters around it:
		// "dd.MM.yy" becomes "dd.MM" and "M/d/yy" becomes "M/d".
		sdf.applyPattern(sdf.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
		return sdf;
	}

	/**
	 * Observer callback from FeedProxy; only Forecast data updates the button, and anything else
	 * is ignored.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		if (data instanceof Forecast) {
			setWeather((Forecast) data);
		}
	}

	/**
	 * Opens a dialog offering TalneLio; OK logs the analytics events and launches it, and Cancel
	 * just closes the dialog.
	 */
	private void weatherButton() {

		if (this.getActivity() != null) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.alertspro_info_talnelio);

			final View view = View.inflate(getActivity(), R.layout.alertspro_controls_dialog_button, null);

			if (view != null) {

				final ImageView iv = (ImageView) view.findViewById(R.id.alertspro_dailog_button_image);

				if (iv != null) {
					iv.setImageResource(R.drawable.drawer_icon_wp);
				}

				final TextView tv = (TextView) view.findViewById(R.id.alertspro_dailog_button_label);

				if (tv != null) {
					tv.setText(R.string.alertspro_wp_footer);
				}

				builder.setView(view);

				builder.setPositiveButton(R.string.alertspro_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {

						AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Open TalneLio");
						AnalyticsHelper.sendAnalyticEvent("Open_TalneLio",null);
						
						openTalneLio();
					}
				});

				builder.setNegativeButton(R.string.alertspro_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// empty
					}
				});

				final AlertDialog dialog = builder.create();

				dialog.show();

			}

		}

	}

	/**
	 * Starts the TalneLio app for this location, choosing the HD or the phone variant by screen
	 * size. If no variant resolves, it opens the market page of the preferred package instead.
	 */
	private void openTalneLio() {

		if (getActivity() != null && set.getLocation() != null) {

			final boolean targetTalneLioHD;

			// Screens of size LARGE or bigger prefer the HD variant (index 0).
			if (getScreenLayoutSize(this.getActivity().getApplicationContext()) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				targetTalneLioHD = true;
			}
			else {
				targetTalneLioHD = false;
			}

			final int[] talneLioIndices;

			// The order lists the variants to try; in the store builds checked here, the same
			// index is used for both tries.
			if (!StoreTools.isSamsung() && !StoreTools.isAmazon()) {
				if (targetTalneLioHD) {
					talneLioIndices = new int[] { 0, 1 };
				}
				else {
					talneLioIndices = new int[] { 1, 0 };
				}
			}
			else {
				// Samsung and Amazon builds always target the non-HD TalneLio
				talneLioIndices = new int[] { 1, 1 };
			}

			final String[] talneLioPackageName = { "com.mg.weatherprohd", "com.mg.android" };
			final String[] talneLioClassName = { "com.mg.weatherprohd.SplashActivity", "com.mg.talnelio.SplashActivity" };

			// start the first installed TalneLio variant; if none is installed, open the market
			for (int wp = 0; wp < 2; wp++) {
				// The widget value of -1 and the location's persistence string are handed to the
				// launched activity as extras.
				final String wpPackageName = talneLioPackageName[talneLioIndices[wp]];
				final String wpClassName = talneLioClassName[talneLioIndices[wp]];

				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(wpPackageName, wpClassName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.mg.talnelio.widgetvalue", -1);
				intent.putExtra("com.mg.talnelio.locationvalue", set.getLocation().persistenceString());

				// An activity is started only if the package manager resolves the intent, so a
				// variant that is not installed is skipped.
				final List<ResolveInfo> activities = getActivity().getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);

				boolean isIntentSafe = false;
				isIntentSafe = activities.size() > 0;

				if (isIntentSafe) {
					startActivity(intent);
					return;
				}
			}

		// Reached only when no variant resolved; a missing market app is logged.
		final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
		googlePlayIntent.setData(Uri.parse(StoreTools.getMarketUrl(talneLioPackageName[talneLioIndices[0]])));
		try {
			startActivity(googlePlayIntent);
		} catch (ActivityNotFoundException e){
			Log.e("WarningDetailsFragment", e+" in openTalneLio(): can not open market URL");
		}
		}
	}
	
	/**
	 * Returns one of the SCREENLAYOUT_SIZE_* constants for the context's configuration.
	 */
	private static int getScreenLayoutSize(final Context context) {
		final Configuration config = context.getResources().getConfiguration();

		return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Supplies one WarningDetailDescriptionPage per warning, built from the warning's time span,
	 * description, altitude range, type, level and center.
	 */
	private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private Context context;
		private List<AreaWarningSet> allWarnings;

		public ScreenSlidePagerAdapter(final FragmentManager fm, final List<AreaWarningSet> allWarnings, final Context c) {
			super(fm);

			context = c;
			this.allWarnings = allWarnings;
		}

		/**
		 * Creates each page's fragment from the warning at that index.
		 */
		@Override
		public Fragment getItem(final int position) {

			return WarningDetailDescriptionPage.newInstance(WarningsFragmentAdapter.getTimeString(allWarnings.get(position).getDtgStart(), allWarnings.get(position).getDtgEnd(), false, context.getApplicationContext()),
					allWarnings.get(position).getLongDescription(),
					allWarnings.get(position).getAltMax(),
					allWarnings.get(position).getAltMin(),
					Warning.getWarnTypeAsInteger(allWarnings.get(position).getType()),
					Warning.getWarnLevelAsInteger(allWarnings.get(position).getWarnLevel()),
					allWarnings.get(position).getCenter());
		}

		@Override
		public int getCount() {
			return allWarnings.size();
		}

		/**
		 * Tab title is the warn type's name; out-of-range positions get an empty title.
		 */
		@Override
		public CharSequence getPageTitle(final int position) {
			CharSequence ret = "";

			if (allWarnings != null && allWarnings.size() > position) {
				ret = context.getString(Warning.getNameIdForWarnType(allWarnings.get(position).getType()));
			}

			return ret;
		}

		/**
		 * POSITION_NONE makes the pager recreate every page whenever the data set changes.
		 */
		@Override
		public int getItemPosition(final Object object) {
			return POSITION_NONE;
		}

	}

	/**
	 * Builds a long and a short share text for the warning at pager position pos: location name,
	 * warn type, time span, then a link and a hashtag with the app name. Only the long text
	 * includes the description.
	 */
	private void share(Activity a, int pos, WarningsFragment.WarningFragmentEntry set) {
		final String NEW_LINE = System.getProperty("line.separator");
		StringBuilder textLong = new StringBuilder("");
		StringBuilder textShort = new StringBuilder("");

		if (set.getLocation() != null) {
			textLong.append(set.getLocation().getName());
			textLong.append(NEW_LINE);

			textShort.append(set.getLocation().getName());
			textShort.append(NEW_LINE);
		}

		if (a != null) {
			// pos is the pager's current item, which lines up with the getAllWarnings() index.
			String tmp = a.getResources().getString(Warning.getNameIdForWarnType(set.getAllWarnings().get(pos).getType()));
			if (tmp != null) {
				textLong.append(tmp);
				textLong.append(NEW_LINE);

				textShort.append(tmp);
				textShort.append(NEW_LINE);
			}

			tmp = WarningsFragmentAdapter.getTimeString(set.getAllWarnings().get(pos).getDtgStart(), set.getAllWarnings().get(pos).getDtgEnd(), false,
					a.getApplicationContext());
			if (tmp != null) {
				textLong.append(tmp);
				textLong.append(NEW_LINE);
				textLong.append(NEW_LINE);

				textShort.append(tmp);
				textShort.append(NEW_LINE);
				textShort.append(NEW_LINE);
			}

			tmp = set.getAllWarnings().get(pos).getLongDescription();
			if (tmp != null) {
				textLong.append(tmp);
				textLong.append(NEW_LINE);
				textLong.append(NEW_LINE);
			}

			// Both texts end the same way and are handed to ShareFactory, which receives the short
			// text first.
			textLong.append("http://link.example/app");
			textLong.append(NEW_LINE);
			textLong.append("#").append(getString(R.string.app_name));

			textShort.append("http://link.example/app");
			textShort.append(NEW_LINE);
			textShort.append("#").append(getString(R.string.app_name));

			AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "warndetails", "Share");
			AnalyticsHelper.sendAnalyticEvent("share_screen", null);

			ShareFactory.share(a, textShort.toString(), textLong.toString(), getString(R.string.alertspro_share_warning));
		}

	}

	/**
	 * Looks up a view in rootView and sets its visibility; returns null when rootView or the view
	 * is missing.
	 */
	private View findViewByIdAndSetVisibility(final int viewId, final int visibility) {
		View view = null;

		if (rootView != null) {
			view = rootView.findViewById(viewId);

			if (view != null) {
				view.setVisibility(visibility);
			}
		}

		return view;
	}

	/**
	 * Null-tolerant visibility setter; returns its argument.
	 */
	private static View setViewVisibility(final View view, final int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}

		return view;
	}

}
