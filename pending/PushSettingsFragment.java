// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PushSettingsFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Location;

import de.evveza.Warning;
import de.evveza.Warning.WarnLevel;
import de.evveza.Warning.WarnType;

import java.util.Locale;

public class PushSettingsFragment extends Fragment {

	private static final WarnLevel DEFAULT_WARN_LEVEL = WarnLevel.WARN_LEVEL_2;

	/**
	 * When no flag is stored for the location, the app-wide default applies, which itself defaults
	 * to false.
	 */
	public static boolean pushOn(Context context, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(getPrefKeyForPushOnOff(l), PushSettingsFragment.isPushNotificationDefaultEnabled(context));
	}

	public static WarnLevel getPushSetting(Context context, WarnType type, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return getPushSetting(context, pref, type, l);
	}

	/**
	 * Falls back to DEFAULT_WARN_LEVEL when no level is stored for this type and location.
	 */
	public static WarnLevel getPushSetting(Context context, SharedPreferences pref, WarnType type, Location l)
	{
		return Warning.getWarnLevel(pref.getInt(getPrefKey(type, l), Warning.getWarnLevelAsInteger(DEFAULT_WARN_LEVEL)));
	}

	public static String getPrefKey(WarnType type, Location l)
	{
		if (type != null && l != null)
		{
			if (l instanceof AutoLocation)
			{
				return String.format(Locale.US, Warning.getPrefKeyForWarntype(type) + ".autolocation");
			}
			else
			{
				return String.format(Locale.US, Warning.getPrefKeyForWarntype(type) + "." + l.getName() + "." + l.getId());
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
			return (l != null ? String.format(Locale.US, "de.evveza.AlertsPro.push_setting_onoff." + "." + l.getName() + "." + l.getId()) : "KEY_ERROR");
		}
	}

	/**
	 * Returns the stored app-wide default, or false if none is stored. Returns true only when
	 * context is null.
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
}
