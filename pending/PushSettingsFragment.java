// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PushSettingsFragment.java, which stays excluded
// from the build until [6 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.AutoLocation;
import com.mg.framework.talnelio.model.Location;

import de.evveza.Warning;
import de.evveza.Warning.WarnType;

import java.util.Locale;

public class PushSettingsFragment extends Fragment {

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
}
