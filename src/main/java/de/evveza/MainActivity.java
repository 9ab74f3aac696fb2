package de.evveza;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mg.alertspro.GcmIntentService;
import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.EmptyFragment;
import de.evveza.ui.fragments.NavigationDrawerFragment;
import de.evveza.ui.fragments.SearchByNameFragment;
import de.evveza.ui.fragments.WarningsFragment;
import de.evveza.ui.fragments.WebViewFragment;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

/**
 * The main screen: the favourites with their warnings, the navigation drawer, and the screens
 * opened from them. Phones show one pane (R.id.container); large displays a left and a right pane.
 * The warnings list is back-stack entry 0, so the drawer's screens start at entry 1.
 */
public class MainActivity extends AlertsProActivity {

	private static final String TAG_PRIMARY = "alertspro.fragment_1";
	private static final String TAG_SECONDARY = "alertspro.fragment_2";

	/**
	 * Set in onCreate, before any fragment view is built.
	 */
	public static boolean isLargeDisplay = false;

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mDrawerLayout;
	private TextView mFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isLargeDisplay = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mFooter = (TextView) findViewById(R.id.footer);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				mNavigationDrawerFragment.setActionBarArrowDependingOnFragmentsBackStack();
				if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
					// back at home: the same drawer entry may be chosen again
					mNavigationDrawerFragment.setSelectedPosition(-1);
				}
			}
		});

		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (isLargeDisplay) {
				transaction.replace(R.id.left_fragment, WarningsFragment.newInstance(), TAG_PRIMARY);
				transaction.replace(R.id.right_fragment, getTheEmptyFragment(), TAG_SECONDARY);
			} else {
				transaction.replace(R.id.container, WarningsFragment.newInstance(), TAG_PRIMARY);
			}
			transaction.addToBackStack(null);
			transaction.commit();
			handleNotificationIntent(getIntent());

			// the push server learns this installation's token with the favourites' areas
			final Context context = getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					SearchByNameFragment.updateServerLocations(context, Settings.getInstance().getFavorites());
				}
			}).start();
		}

		((AlertsProApplication) getApplication()).checkForPremium(this);
		// The first start (no finished run counted in "appCount" yet) shows the tutorial once.
		if (savedInstanceState == null && AlertsProApplication.getDefaultSharedPreferences().getInt("appCount", 0) == 0) {
			startActivity(new Intent(this, TutorialActivity.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleNotificationIntent(intent);
	}

	/**
	 * A tapped notification: the list marks its places and fetches them again, or the severe
	 * weather report opens. The stack of posted notifications then starts anew.
	 */
	private void handleNotificationIntent(Intent intent) {
		String areaIds = intent.getStringExtra("de.evveza.alert.message");
		if (areaIds != null) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 1) {
				fm.popBackStackImmediate(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			WarningsFragment.updateSelectedId(areaIds);
			Fragment list = fm.findFragmentByTag(TAG_PRIMARY);
			if (list instanceof WarningsFragment) {
				((WarningsFragment) list).updateArguments(areaIds);
			}
		} else if ("com.mg.alertspro.swr_action".equals(intent.getAction())) {
			SevereWeatherReport report = new SevereWeatherReport(intent.getStringExtra("TITLE"), intent.getStringExtra("SUBTITLE"), intent.getStringExtra("IMAGEURL"));
			WebViewFragment wvf = WebViewFragment.newInstanceWithExplicitTitle(report.getContentURL(), getString(R.string.swr_title), null, false, WebViewFragment.SlideInformation.OpenWarnCard);
			if (!isLargeDisplay) {
				openFragment(wvf);
			} else {
				openFragment(null, wvf, false);
			}
		} else {
			return;
		}
		GcmIntentService.clearNotificationListPref(this);
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			try {
				AlertsProApplication.storeCache(this);
			} catch (IOException | JSONException e) {
				Log.e("MainActivity", e + " in onDestroy(): can not store the warning cache");
			}
			((AlertsProApplication) getApplication()).onFinishing();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mNavigationDrawerFragment.isDrawerIndicatorEnabled() && mNavigationDrawerFragment.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the drawer, else goes back one screen; at the warnings list the app ends.
	 */
	@Override
	public void onBackPressed() {
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeDrawer();
		} else {
			closeCurrentFragment();
		}
	}

	/**
	 * Never leaves the warnings list: at home the activity ends instead.
	 */
	@Override
	public void closeCurrentFragment() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	public void openFragment(Fragment f) {
		openFragment(f, true);
	}

	/**
	 * Shows the fragment in the single pane, or in the left pane of a large display.
	 */
	public void openFragment(Fragment f, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(isLargeDisplay ? R.id.left_fragment : R.id.container, f, TAG_PRIMARY);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	public void openFragment(Fragment left, Fragment right) {
		openFragment(left, right, true);
	}

	/**
	 * On a large display each non-null fragment goes to its pane and the right pane is shown. A
	 * phone shows the left one, or the right one when there is no left one.
	 */
	public void openFragment(Fragment left, Fragment right, boolean addToBackStack) {
		if (!isLargeDisplay) {
			openFragment(left != null ? left : right, addToBackStack);
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (left != null) {
			transaction.replace(R.id.left_fragment, left, TAG_PRIMARY);
		}
		if (right != null) {
			transaction.replace(R.id.right_fragment, right, TAG_SECONDARY);
		}
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		forceShowSecondaryFragmentOnLargeDisplay();
	}

	/**
	 * As openFragment(left, right, addToBackStack), and with hideSecondary the left pane takes the
	 * whole screen.
	 */
	public void openFragment(Fragment left, Fragment right, boolean addToBackStack, boolean hideSecondary) {
		openFragment(left, right, addToBackStack);
		if (hideSecondary) {
			forceHideSecondaryFragmentOnLargeDisplay();
		}
	}

	public void forceHideSecondaryFragmentOnLargeDisplay() {
		setSecondaryVisibility(View.GONE);
	}

	public void forceShowSecondaryFragmentOnLargeDisplay() {
		setSecondaryVisibility(View.VISIBLE);
	}

	private void setSecondaryVisibility(int visibility) {
		View secondary = findViewById(R.id.right_fragment);
		if (isLargeDisplay && secondary != null) {
			secondary.setVisibility(visibility);
		}
	}

	public Fragment getTheEmptyFragment() {
		return EmptyFragment.newInstance();
	}

	/**
	 * Shows the time of the last warning update below the content.
	 */
	public void showFooter(Calendar lastUpdate) {
		if (mFooter == null) {
			return;
		}
		if (lastUpdate == null) {
			mFooter.setVisibility(View.GONE);
		} else {
			String time = DateFormat.getDateFormat(this).format(lastUpdate.getTime()) + " "
					+ DateFormat.getTimeFormat(this).format(lastUpdate.getTime());
			mFooter.setText(getString(R.string.footer_last_update, time));
			mFooter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the auto location for a new fix when the user wants one; without force only while it has
	 * no position yet.
	 */
	public void forceAutolocationUpdate(boolean force) {
		AutoLocation autoLocation = Settings.getInstance().getAutoLocation();
		if (autoLocation != null && AlertsProApplication.wantAutoLocation() && (force || !autoLocation.hasGeoPosition())) {
			autoLocation.refreshLocationRequest();
		}
	}

	/**
	 * The push token of this installation, or null while there is none.
	 */
	public static String getRegistrationId(Context context) {
		return FirebaseInstanceId.getInstance().getToken();
	}

	/**
	 * App name, version and platform, shown with the imprint.
	 */
	public static String getAppVersionFullInfoString(Activity activity) {
		return AlertsProApplication.getAppVersion() + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\n" + Build.MANUFACTURER + " " + Build.MODEL;
	}
}
