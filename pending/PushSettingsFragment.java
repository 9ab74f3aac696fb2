// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PushSettingsFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Location;

import de.evveza.Warning;
import de.evveza.Warning.WarnType;

import java.util.Locale;

public class PushSettingsFragment extends Fragment {

	/**
	 * With a null location no arguments are set, and the fragment then works without a location.
	 */
	public static PushSettingsFragment newInstance(final Location l)
	{
		PushSettingsFragment fragment = new PushSettingsFragment();
		if (l != null)
		{
		    final Bundle bdl = new Bundle(1);	
		    // This key must match the one read in onCreate.
		    bdl.putInt("alertspro.googlemapsfragment.locationid", l.getId());
		    fragment.setArguments(bdl);
		}
	    return  fragment;
	}

	/**
	 * When no flag is stored for the location, the app-wide default applies, which itself defaults
	 * to false.
	 */
	public static boolean pushOn(Context context, Location l)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(getPrefKeyForPushOnOff(l), PushSettingsFragment.isPushNotificationDefaultEnabled(context));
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
