/*
 * Shows and stores push notification settings for one location: an on/off flag, and for every
 * warning type a minimum warning level, all kept in the default SharedPreferences under keys built
 * from the location. newInstance passes a location id in the arguments, onCreate resolves it
 * against the favorites, onCreateView inflates the layout and onResume fills it through
 * initViewContent, which rereads the stored values on every call. Edits from the toggle, the
 * per-type popup or the reset menu item are written at once and set settingsHasChanged, which
 * onDestroy checks before copying this location's settings to the other favorites. Static helpers
 * let other code read keys, levels and the on/off state without a fragment.
 */
package de.evveza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AnalyticsHelper;
import de.evveza.AnalyticsHelper.TrackerName;
import de.evveza.BuySubscriptionActivity.PremiumFeatures;
import de.evveza.Log;
import de.evveza.R;
import de.evveza.Warning;
import de.evveza.Warning.WarnLevel;
import de.evveza.Warning.WarnType;
import de.evveza.tools.StoreTools;
import de.evveza.ui.SelectionLine;
import de.evveza.ui.adapters.PushSettingsFragmentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PushSettingsFragment extends Fragment
{
	/**
	 * Level read when no value is stored for a key, and written by the reset paths in
	 * setDefaultSettings and allPushesOn.
	 */
	private static final WarnLevel DEFAULT_WARN_LEVEL = WarnLevel.WARN_LEVEL_2;

	private View rootView;
	/**
	 * Set by every edit on this screen; onDestroy uses it to decide whether to copy the settings
	 * to the other favorites.
	 */
	private boolean settingsHasChanged = false;
	/**
	 * Stays null when there is no argument or no usable favorite; then the setters write nothing
	 * and the getters read the "KEY_ERROR" keys.
	 */
	private Location location;

	public static PushSettingsFragment newInstance(final Location l)
	{
		PushSettingsFragment fragment = new PushSettingsFragment();
		// Without a location no arguments are set, so onCreate leaves location null.
		if (l != null)
		{
		    final Bundle bdl = new Bundle(1);	
		    bdl.putInt("alertspro.googlemapsfragment.locationid", l.getId());
		    fragment.setArguments(bdl);
		}
	    return  fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    Bundle bdl = getArguments();
	    if (bdl != null && bdl.containsKey("alertspro.googlemapsfragment.locationid"))
	    {
	    	Settings s = Settings.getInstance();
	    	if (s != null)
	    	{
		    	Favorites favs = s.getFavorites();
		    	if (favs != null)
		    	{
		    		List<Location> locations = favs.findAll(bdl.getInt("alertspro.googlemapsfragment.locationid"));
		    		if (locations != null)
		    		{
		    			// A single match is used even if it is an AutoLocation; with several
		    			// matches the first non-automatic one wins, and if all are automatic or
		    			// none match, location stays null.
		    			if (locations.size() == 1)
		    			{
		    				location  = locations.get(0);
		    			}
		    			else if (locations.size() > 1)
		    			{
		    				// prefer the first location that is not the automatic one
		    				for (Location l : locations)
		    				{
		    					if (!(l instanceof AutoLocation))
		    					{
		    						location = l;
		    						break;
		    					}
		    				}
		    			}
		    		}
		    	}
	    	}
	    }
	}
	
	@Override
	public void onDestroyView()
	{
	    super.onDestroyView();
	    // Requested once the view is gone, so the backup includes the preferences written on this
	    // screen.
	    AlertsProApplication.requestBackup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		if (getActivity() instanceof AppCompatActivity)
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.title_activity_push_settings));
				actionBar.setSubtitle(location != null ? location.getName() : null);
			}
		}

		rootView = inflater.inflate(R.layout.fragment_push_settings, container, false);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("PushSettingsFragment", "onResume()");
		// rootView is null until onCreateView has run, and initViewContent relies on it.
		if (rootView != null)
			initViewContent();
	}

	private void listActivated(boolean value)
	{
		ListView list = (ListView) rootView.findViewById(R.id.list_view_push_setting);
		// Only the look changes; taps on a dimmed list are filtered in the item listener by
		// checking the toggle.
		list.setAlpha(value == true ? 1.0f : 0.3f);
	}

	private void initViewContent()
	{
		final Activity a = getActivity();
		if (a == null)
		{
			return;
		}
		final ToggleButton pushToggle = (ToggleButton) rootView.findViewById(R.id.toggle_button_push);
		if (pushToggle != null)
		{
			// With no stored flag for this location, pushOn falls back to the global default from
			// isPushNotificationDefaultEnabled.
			boolean pushOn = pushOn(a.getApplicationContext(), location);
			pushToggle.setChecked(pushOn);
			listActivated(pushOn);
			pushToggle.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getActivity() != null)
					{
						AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), TrackerName.APP_TRACKER, "push settings", "Enable/ disable Push", pushToggle.isChecked() ? "enable" : "disable");
					}
					setPushOn(a.getApplicationContext(), location, pushToggle.isChecked());
					listActivated(pushToggle.isChecked());
					settingsHasChanged = true;
				}
			});
		}
		// One row per warning type, each holding the level stored for this location at this
		// moment; the popup and reset paths call this method again so the list shows the new
		// values.
		final WarnType[] allWarnTypes = Warning.getAllWarnTypes();
		final Context c = a.getApplicationContext();
		final ArrayList<WarnTypeSettingSet> values = new ArrayList<>();
		for (WarnType t : allWarnTypes)
		{
			values.add(new WarnTypeSettingSet(a.getApplicationContext(), t, getPushSetting(c, t, location), location));
		}

		final ListView list = (ListView) rootView.findViewById(R.id.list_view_push_setting);
		if (list != null)
		{
			// Where premium can't be bought, the list and its caption are hidden instead of being
			// shown without a way to edit them.
			if (PreferenceFragment.isAllowedToBuyPremium())
			{
				list.setAdapter(new PushSettingsFragmentAdapter(a.getApplicationContext(), values));

				list.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long rowId)
					{
						// Premium with push on opens the level popup; premium with push off
						// ignores the tap; without premium the buying screen opens.
						if (Settings.getInstance().isPremium())
						{
							if (pushToggle != null && pushToggle.isChecked())
							{
								Object o = list.getItemAtPosition(position);
								if (o instanceof WarnTypeSettingSet)
								{
									WarnTypeSettingSet set = (WarnTypeSettingSet) o;
									openPopup(set);
								}
							}
						}
						else
						{
							if (getActivity() != null)
							{
								AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), TrackerName.APP_TRACKER, "push settings", "Open Buy premium", PremiumFeatures.getCalledFromDescription(PremiumFeatures.PushSettings));
							}
							StoreTools.startBuyingActivity(getActivity(), PremiumFeatures.PushSettings, PushSettingsFragment.this);
						}
					}
				});
			}
			else
			{
				list.setVisibility(View.GONE);
				View v = rootView.findViewById(R.id.textview_push_notification_for_all_locations);
				if (v != null)
				{
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	private static void setPushSetting(Context context, WarnType type, WarnLevel level, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (l != null)
		{
			SharedPreferences.Editor ed = pref.edit();
			// The level is stored as an int and mapped back by Warning.getWarnLevel when read.
			ed.putInt(getPrefKey(type, l), Warning.getWarnLevelAsInteger(level));
			ed.apply();
		}
	}

	public static boolean pushOn(Context context, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The global default applies only when this location has never had its own flag written.
		return pref.getBoolean(getPrefKeyForPushOnOff(l), PushSettingsFragment.isPushNotificationDefaultEnabled(context));
	}

	private static void setPushOn(Context context, Location l, boolean value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (l != null)
		{
			SharedPreferences.Editor ed = pref.edit();
			setPushOn(context, ed, l, value);
			ed.apply();
		}
	}
	
	/**
	 * Writes into the caller's editor without applying, so loops over many favorites can commit
	 * everything with one apply.
	 */
	private static void setPushOn(Context context, SharedPreferences.Editor ed, Location l, boolean value)
	{
		if (l != null)
		{
			ed.putBoolean(getPrefKeyForPushOnOff(l), value);
		}
	}

	public static WarnLevel getPushSetting(Context context, WarnType type, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return getPushSetting(context, pref, type, l);
	}

	/**
	 * Takes the preferences as a parameter so the copy loop reuses one instance for all reads.
	 */
	public static WarnLevel getPushSetting(Context context, SharedPreferences pref, WarnType type, Location l)
	{
		return Warning.getWarnLevel(pref.getInt(getPrefKey(type, l), Warning.getWarnLevelAsInteger(DEFAULT_WARN_LEVEL)));
	}

	public static String getPrefKey(WarnType type, Location l)
	{
		// A null type or location gives "KEY_ERROR", so all such calls share one key.
		if (type != null && l != null)
		{
			// Every AutoLocation shares one key per warning type, whatever its name or id.
			if (l instanceof AutoLocation)
			{
				return String.format(Locale.US, Warning.getPrefKeyForWarntype(type) + ".autolocation");
			}
			else
			{
				// For a location named "Berlin" with id 7 the key is the type prefix plus
				// ".Berlin.7"; since the name is part of the key, a renamed location reads the
				// default level again.
				return Warning.getPrefKeyForWarntype(type) + "." + l.getName() + "." + l.getId();
			}
		}
		else
		{
			return "KEY_ERROR";
		}
	}
	
	/**
	 * On/off keys use the same location suffix, but the prefix ends in "." and another "." is
	 * added. For name "Berlin" with id 7 the key is
	 * "de.evveza.AlertsPro.push_setting_onoff..Berlin.7". A null location yields "KEY_ERROR".
	 */
	public static String getPrefKeyForPushOnOff(final Location l)
	{
		if (l instanceof AutoLocation)
		{
			return String.format(Locale.US, "de.evveza.AlertsPro.push_setting_onoff." + "." + "autolocation");
		}
		else
		{
			return (l != null ? "de.evveza.AlertsPro.push_setting_onoff." + "." + l.getName() + "." + l.getId() : "KEY_ERROR");
		}
	}
	
	/**
	 * After any change, premium users are asked whether to copy this location's settings to all
	 * favorites, unless the activity finishes (its window takes no dialog). Non-premium users get
	 * the copy without asking. The application context is captured before the dialog so the copy
	 * can run after the fragment is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (settingsHasChanged)
		{
			if (getActivity() != null)
			{
				AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), TrackerName.APP_TRACKER, "push settings", "Configure Push");
			}

			final Context c = getActivity().getApplicationContext();
			if (Settings.getInstance().isPremium())
			{
				if (getActivity() != null && !getActivity().isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.dialog_title_push_settings_hint));
					builder.setMessage(getString(R.string.dialog_message_push_settings_hint));
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							if (getActivity() != null)
							{
								AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), TrackerName.APP_TRACKER, "push settings", "Use settings for all favourites");
							}
							clonePushSettingsForAllFavorites(c, location);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			else
			{
				clonePushSettingsForAllFavorites(c, location);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_push_settings, menu);
		// The reset item is removed in the same case where the list is hidden.
		if (!PreferenceFragment.isAllowedToBuyPremium())
		{
			menu.removeItem(R.id.action_default);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_default:
				AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), TrackerName.APP_TRACKER, "push settings", "Reset Settings");
				setDefaultSettings();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setDefaultSettings()
	{
		// Without premium the user is sent to buy the Push feature instead of resetting.
		if (Settings.getInstance().isPremium())
		{
			if (getActivity() != null)
			{
				final Context c = getActivity().getApplicationContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.dialog_title_push_default_settings));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						WarnType[] allWarnTypes = Warning.getAllWarnTypes();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
						int defaultWarnLevel = Warning.getWarnLevelAsInteger(DEFAULT_WARN_LEVEL);
						SharedPreferences.Editor ed = pref.edit();
						// Every warning type of this location gets the default level and push is
						// switched on; settingsHasChanged then offers the copy on destroy, and
						// initViewContent redraws the list.
						for (WarnType type : allWarnTypes)
						{
							ed.putInt(getPrefKey(type, location), defaultWarnLevel);
							ed.apply();
						}
						setPushOn(c, location, true);
						settingsHasChanged = true;
						initViewContent();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{

					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
		else
		{
			AnalyticsHelper.sendAnalyticEvent(AlertsProApplication.getAppContext(), TrackerName.APP_TRACKER, "push settings", "Open Buy premium", PremiumFeatures.getCalledFromDescription(PremiumFeatures.Push));
			StoreTools.startBuyingActivity(getActivity(), PremiumFeatures.Push, this);
		}
	}

	private void clonePushSettingsForAllFavorites(Context c, Location locationToClone)
	{
		// With no location nothing is copied and no backup is requested.
		if (locationToClone != null)
		{
			// copy levels and on/off state of this location to all other favorites
			clonePushSettingsForAllFavorites(c, locationToClone, pushOn(c, locationToClone));
		    AlertsProApplication.requestBackup();
		}
	}
	
	/**
	 * Gives every favorite the default level for all warning types and turns push on, committed in
	 * one apply; does nothing without a context, settings or favorites.
	 */
	public static void allPushesOn(Context c)
	{
		if (c != null)
		{
			Settings settings = Settings.getInstance();
			if (settings != null)
			{
				Favorites favs = settings.getFavorites();
				if (favs != null && favs.size() > 0)
				{
					WarnType[] allWarnTypes = Warning.getAllWarnTypes();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
					SharedPreferences.Editor ed = pref.edit();
					for (int i = 0; i < favs.size(); i++)
					{
						for (WarnType type : allWarnTypes)
						{
							ed.putInt(getPrefKey(type, favs.get(i)), Warning.getWarnLevelAsInteger(DEFAULT_WARN_LEVEL));
						}
						PushSettingsFragment.setPushOn(c, ed, favs.get(i), true);
					}
					ed.apply();
				}
			}
		}
	}
	
	/**
	 * Levels are read from the source location's stored preferences and written for each other
	 * favorite through one editor, so all targets are committed together by the single apply at
	 * the end.
	 */
	private void clonePushSettingsForAllFavorites(Context c, Location locationToClone, boolean pushOn)
	{
		if (c != null)
		{
			Settings settings = Settings.getInstance();
			if (settings != null)
			{
				Favorites favs = settings.getFavorites();
				if (favs != null)
				{
					WarnType[] allWarnTypes = Warning.getAllWarnTypes();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
					SharedPreferences.Editor ed = pref.edit();
					for (int i = 0; i < favs.size(); i++)
					{
						// The source location itself is skipped; the others receive its levels and
						// its on/off value.
						if (!(locationToClone.isSame(favs.get(i))))
						{
							for (WarnType type : allWarnTypes)
							{
								WarnLevel level = PushSettingsFragment.getPushSetting(c, pref, type, locationToClone);
								ed.putInt(getPrefKey(type, favs.get(i)), Warning.getWarnLevelAsInteger(level));
							}
							PushSettingsFragment.setPushOn(c, ed, favs.get(i), pushOn);
						}
					}
					ed.apply();
				}
			}
		}
		else
		{
			Log.e("PushSettingsFragment", "Context null!");
		}
	}
	
	private void openPopup(final WarnTypeSettingSet set)
	{
		Activity a = getActivity();
		if (a == null)
		{
			return;
		}
		final Context c = a.getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(set.getWarnTypeTitle());
		// The selection line starts at the row's stored level; on apply, its lowest selection is
		// saved for the row's location and the list is rebuilt from preferences.
		final SelectionLine selectionLine = new SelectionLine(a, set.warnLevel, set.warnType);
		builder.setView(selectionLine);

		builder.setPositiveButton(R.string.button_apply, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				WarnLevel level = selectionLine.getLowestSelection();
				PushSettingsFragment.setPushSetting(c, set.getWarnType(), level, set.getLocation());
				initViewContent();
				settingsHasChanged = true;
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Data for one list row: a warning type, the level read when the list was built, and the
	 * location. Titles and color are resolved through the context; without one, titles are empty
	 * strings and the color is 0. The level isn't updated after a save, so the list is rebuilt
	 * instead.
	 */
	public static class WarnTypeSettingSet
	{
		private Context context;
		private WarnType warnType;
		private WarnLevel warnLevel;
		private Location location;
		public WarnTypeSettingSet(Context c, WarnType type, WarnLevel level, Location l)
		{
			context = c;
			warnType = type;
			warnLevel = level;
			location = l;
		}

		public String getWarnTypeTitle()
		{
			return (context != null ? context.getString(Warning.getNameIdForWarnType(warnType)) : "");
		}

		public WarnType getWarnType()
		{
			return warnType;
		}

		public String getWarnLevelTitle()
		{
			return (context != null ? context.getResources().getString(Warning.getNameIdForWarnLevel(warnLevel)) : "");
		}

		public int getWarnColor()
		{
			return (context != null ? context.getResources().getColor(Warning.getWarnColorID(warnLevel)) : 0);
		}
		
		public Location getLocation()
		{
			return location;
		}
	}

	/**
	 * Returns the stored global default, false if it was never set, when a context is given;
	 * without a context it returns true.
	 */
	public static boolean isPushNotificationDefaultEnabled(Context context)
	{
		if (context != null)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences != null)
			{
				return preferences.getBoolean("PushSettingsFragment.is.push.notification.default.enabled", false);
			}
		}
		return true;
	}
	
	/**
	 * Sets the global default that pushOn uses for locations without their own on/off flag.
	 */
	public static void setPushNotificationDefaultEnabled(Context context, boolean value)
	{
		if (context != null)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences != null)
			{
				SharedPreferences.Editor e = preferences.edit();
				if (e != null)
				{
					e.putBoolean("PushSettingsFragment.is.push.notification.default.enabled", value);
					e.apply();
				}
			}
		}
	}
}
