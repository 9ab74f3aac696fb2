/*
 * Builds the navigation drawer as a ListView with a header sized to the status bar, filled with
 * entries that either swap the main content fragment or open another app by package name. The host
 * activity must call setUp with the drawer container id and DrawerLayout; until then closeDrawer
 * and isDrawerOpen do nothing, and onOptionsItemSelected and
 * setActionBarArrowDependingOnFragmentsBackStack use the toggle without a null check. A click on
 * an app entry goes through resolveLaunchClass and openAPP. Any other entry pops the back stack
 * and goes to selectItem, which logs analytics, adjusts MainActivity's large-display layout,
 * closes the drawer and commits a fragment transaction. mCurrentSelectedPosition is shared state:
 * selectItem and setSelectedPosition write it, and the click handler reads it to ignore a click on
 * the current entry.
 */
package de.evveza.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mg.alertspro.R;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.MainActivity;
import de.evveza.tools.ReminderTools;
import de.evveza.tools.StoreTools;
import de.evveza.ui.adapters.DrawerAdapter;
import de.evveza.ui.adapters.DrawerAdapter.DrawerSet;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
{


	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Created and filled in onCreateView; the order of the addItem calls is the order of the list,
	 * and getItem and isDrawerSetFullScreenOnLargeDisplays expect onCreateView to have run.
	 */
	private DrawerAdapter drawerAdapter;


	/**
	 * Stays null until setUp runs, so closeDrawer and isDrawerOpen check it before use.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The inflated layout's root is this ListView itself, and it is returned as the fragment's
	 * whole view.
	 */
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	/**
	 * -1 matches no list position, so the first click on any content entry always reaches
	 * selectItem.
	 */
	private int mCurrentSelectedPosition = -1;


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}


	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mDrawerListView.setFitsSystemWindows(false);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// ListView positions include the header at position 0; its data is null, so the
				// instanceof check drops it.
				final Object obj = mDrawerListView.getItemAtPosition(position);

				if (obj instanceof DrawerSet)
				{
					final DrawerSet set = (DrawerSet) obj;

					// Two-line entries are the app links. The title picks the package, and an
					// unmatched title leaves both values null, so openAPP then does nothing.
					if (set.isDoubleLineEntry())
					{
						String applicationId = null;
						String appStartClassName = null;
						if (set.getTitle().compareTo("TalneLio") == 0)
						{
							applicationId = "com.mg.android";
							// A null class name means the package has no launch intent, and
							// openAPP then opens the store page instead.
							appStartClassName = resolveLaunchClass(getContext(), applicationId);
							AnalyticsHelper.logFacebookCustomEvent("Open TalneLio");
						}
						else if (set.getTitle().compareTo("MeteoEarth") == 0)
						{
							applicationId = "com.mg.meteoearth";
							appStartClassName = resolveLaunchClass(getContext(), applicationId);
							AnalyticsHelper.logFacebookCustomEvent("Open MeteoEarth");
						}
						else if (set.getTitle().compareTo("RainToday") == 0)
						{
							applicationId = "com.mg.raintoday";
							appStartClassName = resolveLaunchClass(getContext(), applicationId);
							AnalyticsHelper.logFacebookCustomEvent("Open RainToday");
						}
						openAPP(applicationId, appStartClassName);
					}
					else
					{
						// update the main content by replacing fragments
						if (mCurrentSelectedPosition != position)
						{
							// Synchronously pops the back stack entry whose identifier is 1 and
							// everything above it, before selectItem adds the new transaction.
							getActivity().getSupportFragmentManager().popBackStackImmediate(1,
							                                                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
							selectItem(set, position);
						}

					}
				}
			}
		});

		// The list is passed only to build fitting layout params; the header is attached later
		// through addHeaderView.
		View headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout
				                                                                       .include_drawer_header,
		                                                                       mDrawerListView, false);

		if (headerView != null)
		{
			// On Lollipop and later, the placeholder at the top of the header gets the status
			// bar's height so the header content starts below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				FrameLayout statusBarView = (FrameLayout) headerView.findViewById(R.id
						                                                                  .drawer_statusbar_placeholder);

				if (statusBarView != null)
				{
					ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
					if (layoutParams != null)
					{
						layoutParams.height = getStatusBarHeight();

						statusBarView.setLayoutParams(layoutParams);
					}
				}
			}

			// Added with null data and as not selectable, so clicks on it are never treated as an
			// entry.
			mDrawerListView.addHeaderView(headerView, null, false);
		}

		drawerAdapter = new DrawerAdapter(getActivity());
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(), StoreTools
				.                                   getTheWarnMapsFragment(getActivity()), getString(R
		                                                                                                  .string.warningmaps),
		                                    R.drawable.drawer_icon_warnkarten, true, "mainview", "Open WarnMap"));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(), MapsFragment.getInstance(true),
		                                    getString(R.string.maps), R.drawable.drawer_icon_maps,
		                                    true, "mainview", "Open WeatherMap"));
		// Section headers take only a title and sit between entry groups in the list.
		drawerAdapter.addSectionHeaderItem(new DrawerSet(getString(R.string.our_apps)));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(), "TalneLio",
		                                    getString(R.string.talnelio_desc),
		                                    R.drawable.drawer_icon_wp));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(), "MeteoEarth",
		                                    getString(R.string.meteoearth_desc),
		                                    R.drawable.drawer_icon_me));
		// This entry is added only when StoreTools.isGoogle() is true and the locale country is
		// one of those in isRainTodayCountry, so later list positions shift by one otherwise.
		if (StoreTools.isGoogle() && isRainTodayCountry())
		{
			drawerAdapter.addItem(new DrawerSet(getApplicationContext(), "RainToday",
			                                    getString(R.string.raintoday_desc),
			                                    R.drawable.drawer_icon_rt));
		}

		drawerAdapter
				.addSectionHeaderItem(new DrawerSet(getString(R.string.further_informations)));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(), new PreferenceFragment(),
		                                    getString(R.string.settings), 0, false, "mainview",
		                                    "Open Settings"));
		drawerAdapter
				.addItem(new DrawerSet(getApplicationContext(), WebViewFragment.newInstance
				(AlertsProUrlBuilder.newsHelpPage(false), ""), getString(R.string
						                                          .alerts_pro_help_news_hint), 0,
				                       true, "mainview", "Open Web view", "help page"));
		drawerAdapter.addSectionHeaderItem(new DrawerSet(getString(R.string.about) + " " +
				                                                 getString(R.string.app_name)));
		drawerAdapter
				.addItem(new DrawerSet(getApplicationContext(), WebViewFragment.newInstance
				(AlertsProUrlBuilder.privatePolicy(), ""), getString(R.string.data_storage_policy),
				                       0, true, "mainview", "Open Web view", "privacy policy"));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(),
		                                    WebViewFragment.newInstance(AlertsProUrlBuilder.termsConditions(),
		                                                                ""),
		                                    getString(R.string.terms_of_service), 0, true,
		                                    "mainview",
		                                    "Open Web view",
		                                    "terms and conditions"));
		drawerAdapter.addItem(new DrawerSet(getApplicationContext(),
		                                    WebViewFragment.newInstance(
				                                    AlertsProUrlBuilder.imPrint(), "",
				                                    MainActivity
				                                                        .getAppVersionFullInfoString(getActivity()))
				, getString(R.string.imprint),
		                                    0, true, "mainview", "Open Web view",
		                                    "imprint"));

		// Setting the adapter after addHeaderView keeps the header in front of all entries.
		mDrawerListView.setAdapter(drawerAdapter);

		return mDrawerListView;
	}

	/**
	 * Returns the class name of the package's launch activity, or null when the package has no
	 * launch intent or that intent names no component.
	 */
	private String resolveLaunchClass(Context context, String packageName)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null && intent.getComponent() != null)
		{
			return intent.getComponent().getClassName();
		}
		return null;
	}

	public int getStatusBarHeight()
	{
		// Pixel fallback used when the platform status_bar_height dimension cannot be found;
		// getIdentifier returns 0 in that case.
		int result = 25;
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = this.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void setActionBarArrowDependingOnFragmentsBackStack()
	{
		int backStackEntryCount = getActivity().getSupportFragmentManager()
				.getBackStackEntryCount();

		// show the drawer indicator instead of the up arrow while at most one entry is on the back stack
		boolean enableDrawerIndicator = backStackEntryCount <= 1;

		mDrawerToggle.setDrawerIndicatorEnabled(enableDrawerIndicator);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// The two string resources are the accessibility descriptions the toggle gives for opening
		// and closing the drawer.
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				mDrawerLayout,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity
				// would return null.
				if (!isAdded())
				{
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// Passing 0 instead of slideOffset keeps the toggle icon from animating while the
				// drawer is dragged.
				super.onDrawerSlide(drawerView, 0);
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				if (!isAdded())
				{
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				mDrawerToggle.syncState();
			}
		});

		// Registering the toggle as the listener is what makes the overridden open, close and
		// slide callbacks run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Runs on the UI thread. Items with a fragment replace the content, items with only an intent
	 * start an activity, and items with neither are ignored.
	 */
	private void selectItem(final DrawerSet set, final int position)
	{
		// Activity.runOnUiThread runs a Runnable at once when it is called on the UI thread, so
		// when a click calls selectItem the title update below runs before the transaction is
		// built.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (set != null && set.getFragment() != null)
				{
					final FragmentManager fm = getActivity().getSupportFragmentManager();

					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							// An event is sent only when both category and action are set; the
							// label may be null.
							if (set.analyticsCategory != null && set.analyticsAction != null)
							{
								AnalyticsHelper
										.sendAnalyticEvent(getApplicationContext(),
										                   AnalyticsHelper.TrackerName.APP_TRACKER,
										                   set.analyticsCategory,
										                   set.analyticsAction,
										                   set.analyticsLabel);

							}
						}
					};

					// A new thread is started per selection so the analytics call does not block
					// the UI thread.
					Thread analyticsThread = new Thread(r);
					analyticsThread.start();

					// Assumes the host activity is MainActivity; the layout calls below depend on
					// it.
					final MainActivity main = (MainActivity) getActivity();

					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (set.isFullScreenOnLargeDisplay())
							{
								main.forceHideSecondaryFragmentOnLargeDisplay();
							}
							else
							{
								main.forceShowSecondaryFragmentOnLargeDisplay();
							}

							// This runs inside runOnUiThread, so the Handler binds to the UI
							// thread's looper.
							Handler h = new Handler();
							// The drawer closes 150 ms after the selection, once the layout change
							// has been requested.
							h.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									closeDrawer();
								}
							}, 150);

							// Recording the position here makes a later click on the same entry a
							// no-op.
							mCurrentSelectedPosition = position;
							((AppCompatActivity) getActivity()).getSupportActionBar()
									.setTitle(set.getTitle());
						}
					});

					// update the main content by replacing fragments
					FragmentTransaction transaction = fm.beginTransaction();

					// On small displays the entry's fragment replaces the single container. On
					// large ones it goes into the left pane and an empty fragment fills the right,
					// and any WarningDetailsFragment under either tag is removed first.
					if (!MainActivity.isLargeDisplay)
					{
						transaction.replace(R.id.container,
						                    set.getFragment(),
						                    "alertspro.fragment_1");
					}
					else
					{
						// check if there was a warnings details fragment set as secondary fragment
						Fragment secondaryDetailsFragment;
						secondaryDetailsFragment =
								getActivity().getSupportFragmentManager()
										.findFragmentByTag("alertspro.fragment_1");

						if (secondaryDetailsFragment != null)
						{
							if (secondaryDetailsFragment instanceof WarningDetailsFragment)
							{
								transaction.remove(secondaryDetailsFragment);
							}
						}

						secondaryDetailsFragment = getActivity().getSupportFragmentManager()
								.findFragmentByTag("alertspro.fragment_2");

						if (secondaryDetailsFragment != null)
						{
							if (secondaryDetailsFragment instanceof WarningDetailsFragment)
							{
								transaction.remove(secondaryDetailsFragment);
							}
						}

						EmptyFragment emptyFragment = EmptyFragment.newInstance();
						transaction.replace(R.id.left_fragment,
						                    set.getFragment(),
						                    "alertspro.fragment_1");
						transaction.replace(R.id.right_fragment,
						                    emptyFragment,
						                    "alertspro.fragment_2");
					}

					// Each selection adds one back stack entry, which
					// setActionBarArrowDependingOnFragmentsBackStack counts.
					transaction.addToBackStack(null);

					// commit is asynchronous; the fragments change only after the main thread
					// processes the transaction.
					transaction.commit();
				}
				else if (set != null && set.getIntent() != null && getActivity() != null)
				{
					// Entries with an intent but no fragment start an activity and do not change
					// mCurrentSelectedPosition or the title.
					getActivity().startActivity(set.getIntent());
				}
			}
		};
		getActivity().runOnUiThread(r);

	}

	/**
	 * Returns null while the fragment is not attached to an activity.
	 */
	private Context getApplicationContext()
	{
		if (getActivity() != null)
		{
			return getActivity().getApplicationContext();
		}

		return null;
	}

	public void closeDrawer()
	{
		if (mDrawerLayout != null && mFragmentContainerView != null)
			mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	public boolean isDrawerOpen()
	{
		return mDrawerLayout != null && mFragmentContainerView != null &&
				mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * The next click at this position is then ignored by the click handler.
	 */
	public void setSelectedPosition(int position)
	{
		mCurrentSelectedPosition = position;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	public boolean isDrawerIndicatorEnabled()
	{
		return mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Hands menu clicks to the toggle, which returns true when the home button opened or
		// closed the drawer.
		return mDrawerToggle.onOptionsItemSelected(item);
	}

	public DrawerSet getItem(int pos)
	{
		// pos is an adapter index without the header offset that list click positions carry; only
		// the upper bound is checked.
		if (drawerAdapter != null && drawerAdapter.getCount() > pos)
		{
			return drawerAdapter.getItem(pos);
		}

		return null;
	}

	public boolean isDrawerSetFullScreenOnLargeDisplays(Fragment f)
	{
		return drawerAdapter.isDrawerSetFullScreenOnLargeDisplays(f);
	}

	/**
	 * Starts the app's launch activity. If the app is not installed (no class name) or no activity
	 * resolves for the explicit intent, the package's store page is opened instead.
	 */
	private void openAPP(String bundleIdentifier, String startClassName)
	{
		// Both values are present only when the package was resolved to a launch class; a package
		// alone goes straight to the store page.
		if (bundleIdentifier != null && startClassName != null)
		{
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setClassName(bundleIdentifier, startClassName);
			// NEW_TASK and CLEAR_TOP start the other app in its own task and clear activities
			// above its launch activity there.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

			boolean isIntentSafe = false;
			// Querying with the explicit intent checks that the named class still resolves to an
			// activity before startActivity is called.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
			isIntentSafe = activities.size() > 0;

			if (isIntentSafe)
			{
				startActivity(i);
			}
			else
			{
				ReminderTools.openAppInMarketplace(bundleIdentifier, getActivity());
			}

		}
		else if (bundleIdentifier != null)
		{
			ReminderTools.openAppInMarketplace(bundleIdentifier, getActivity());
		}
	}

	private static boolean isRainTodayCountry()
	{
		Context appContext = AlertsProApplication.getAppContext();
		String countryCode = appContext.getResources().getConfiguration().
				locale.getCountry();

		// The country comes from the application's resource locale and is compared without case,
		// so both "de" and "DE" match.
		return "DE".equalsIgnoreCase(countryCode) ||
				"FR".equalsIgnoreCase(countryCode) ||
				"CH".equalsIgnoreCase(countryCode) ||
				"GB".equalsIgnoreCase(countryCode) ||
				"IE".equalsIgnoreCase(countryCode) ||
				"NL".equalsIgnoreCase(countryCode);
	}
}
