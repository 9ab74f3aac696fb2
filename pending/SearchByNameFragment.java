// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/SearchByNameFragment.java, which stays excluded
// from the build until [5 of 11] brings it in. It holds only the members that the start screen's
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.model.Favorites;

import de.evveza.MainActivity;
import de.evveza.Warning;
import de.evveza.model.AlertsProAutoLocationProvider;
import de.evveza.model.AlertsProLocation;
import de.evveza.registerservice.AlertRegisterService;

public class SearchByNameFragment extends Fragment {

	private static SharedPreferences preferences;

	/**
	 * Returns false when context or favs is null or no registration id exists. Otherwise it
	 * returns the result of the register call. AutoLocation provider entries are never sent as
	 * areas; only AlertsProLocation entries are added.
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
	 * preferences is static and created lazily, so this also works before any view has been
	 * created.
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
}
