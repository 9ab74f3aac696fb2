// PENDING: a partial copy of src/main/java/de/evveza/ui/fragments/PremiumStateFragment.java, which
// stays excluded from the build until [7 of 11] brings it in. It holds only the members that the
// start screen's files reach, copied from that file; the screen itself is not here. Delete this
// file when the real one joins the build.
package de.evveza.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.Log;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class PremiumStateFragment extends Fragment {

	public static void startAuthorisation(Context context, Observer observer) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean hosUserAccount = preferences.getBoolean("LoginFragment.HasNameAccount", false);
		String user = preferences.getString("LoginFragment.Username", "");
		String pass = preferences.getString("LoginFragment.Password", "");

		// Do an authorisation request in any case
		Log.v("startAuthorisation","getAuthorisationForAccount for "+AlertsProUrlBuilder.getAccountName(context));
		UserAuth.getInstance().getAuthorisationForAccount(observer, AlertsProUrlBuilder.getAccountName(context),
				context.getPackageName(), "com.mg.alertspro.subscription");

		// If we have a username or password, check if the account is assigned to the given user.
		if (hosUserAccount && (!user.equals("") || !pass.equals(""))) {
			UserAuth.getInstance().isAccountAssignedToUser(observer,
					AlertsProUrlBuilder.getAccountName(context), user, pass);
		}
	}

	/**
	 * Observer to update the preferences from authorisation responses
	 */
	public static class PremiumObserver implements Observer {
		private Context context;
		private final Calendar wasPremiumCal;

		public PremiumObserver(Context ctx) {
			this.context = ctx;
			wasPremiumCal = Settings.getInstance().getPremium();
		}

		public static void updatePrefs(Context context, SharedPreferences preferences, final UserAuth.Authorization auth) {
			// premium time has to be shared here
			SharedPreferences.Editor editor = preferences.edit();
			Settings.getInstance().setPremium(auth.dateUntil());
			if (Settings.getInstance().isPremium()) {
				editor.putLong("premium", Settings.getInstance().getPremium().getTime().getTime());
			} else {
				editor.remove("premium");
				AnalyticsHelper.sendAnalyticEvent(context.getApplicationContext(),
						AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Settings changed","!isPremium() -> setPremium(null)");
			}
			final boolean ret = editor.commit();
			if (!ret) {
				Log.e(PremiumObserver.class.getSimpleName(), "Error writing premium state!");
			}
		}

		public static void refreshAfterPremium(Context context) {
			refreshAfterPremium(context, null);
		}

		public static void refreshAfterPremium(Context context,Calendar dateUntil) {
			FeedProxy feedProxy = FeedProxy.getInstance(new AlertsProUrlBuilder(context));
			// Removing the cache on a premium change!
			feedProxy.setCacheDir(context.getApplicationContext().getCacheDir().getAbsolutePath());
			feedProxy.clearCache(null);

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			Settings.getInstance().setFutureImages(10);
			SharedPreferences.Editor editor = preferences.edit();
			if(dateUntil!=null) {
				// Set (new) premium date
				editor.putLong("premium", dateUntil.getTime().getTime());
				if (Log.isLogging()) {
					Log.v(PremiumObserver.class.getSimpleName(), "refreshAfterPremium "
							+ dateUntil.getTime());
				}
			}
			editor.putInt("maxForecastImages", 10).putString("warningLevel", "1");
			editor.apply();

		}

		@Override
		public void update(Observable observable, Object data) {
			final ServiceResponse sr = (ServiceResponse) data;
			if (sr.getMethod().equals("authorisation")) {
				final SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);

				boolean wasPremium = wasPremiumCal != null;
				UserAuth.Authorization auth = UserAuth.getAuthorizationFrom(sr);

				updatePrefs(context, preferences, auth);

				if(wasPremium != Settings.getInstance().isPremium()) {
					String changeMessage = "from " + String.valueOf(wasPremium) +
							(wasPremiumCal != null ? wasPremiumCal.getTime().toString() : "-")
							+ " to " +
							String.valueOf(Settings.getInstance().isPremium()) +
							" (" + sr.getMessage() + ")";
					AnalyticsHelper.sendAnalyticEvent(context.getApplicationContext(),
							AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Subscription changed", changeMessage);
				}

				if (!wasPremium && Settings.getInstance().isPremium()) {
					refreshAfterPremium(context);
				}
			} else if (sr.getMethod().equals("getUserId")) {
				if (sr.getResponseCode() == 100) {
					Settings.getInstance().setPremium(null);
					AnalyticsHelper.sendAnalyticEvent(context.getApplicationContext(),
							AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Settings changed","Unknown user -> setPremium(null)");

					PreferenceManager.getDefaultSharedPreferences(context);
					PreferenceManager.getDefaultSharedPreferences(context).edit().remove("LoginFragment.HasNameAccount").commit();
				}
			}
		}
	}
}
