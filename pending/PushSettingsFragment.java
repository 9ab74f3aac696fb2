// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PushSettingsFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// and the account screens' files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.Warning;
import de.evveza.Warning.WarnLevel;
import de.evveza.Warning.WarnType;

import java.util.Locale;

public class PushSettingsFragment extends Fragment {

	private static final WarnLevel DEFAULT_WARN_LEVEL = WarnLevel.WARN_LEVEL_2;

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
						for (WarnType warning : allWarnTypes)
						{
							ed.putInt(getPrefKey(warning, favs.get(i)), Warning.getWarnLevelAsInteger(DEFAULT_WARN_LEVEL));
						}
						PushSettingsFragment.setPushOn(c, ed, favs.get(i), true);
					}
					ed.apply();
				}
			}
		}
	}

	private static void setPushOn(Context context, SharedPreferences.Editor ed, Location l, boolean value)
	{
		if (l != null)
		{
			ed.putBoolean(getPrefKeyForPushOnOff(l), value);
		}
	}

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
}
