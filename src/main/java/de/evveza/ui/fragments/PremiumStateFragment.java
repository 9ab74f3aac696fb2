/*
 * Shows the device's subscription (premium) state and whether it is linked to a named user
 * account, and lets the user buy, refresh, log in or disconnect. Each onResume shows cached state
 * from the Settings singleton and preferences, then starts an authorisation request through
 * UserAuth. Before that request it first gets what the Android version needs: a chosen Google
 * account (Android O and up, when targeting O), a data-sending consent (before Android 6) or the
 * GET_ACCOUNTS permission (the versions in between). Answers come back through update(), which
 * changes the views on the UI thread and writes the shared preference keys "premium" and
 * "LoginFragment.HasNameAccount". The nested PremiumObserver handles the same answers without any
 * view, persisting the premium date and resetting feed caches when premium begins.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.AnalyticsHelper;
import de.evveza.BuySubscriptionActivity;
import de.evveza.Log;
import de.evveza.LoginActivity;
import de.evveza.PremiumStateActivity;
import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.ChooseGoogleAccountActivity;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.SendingPersonalDataInfoForOldAndroidVersionHelper;
import de.evveza.tools.StoreTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Display information about users subscription state
 * - buy / refresh subscription "line1"
 * - login with account "line2"
 */
public class PremiumStateFragment extends AlertsProPermissionFragment implements Observer {

	/**
	 * Single runtime permission set, requested under code 128 in onResume and checked against the
	 * grant results in permissionsResult.
	 */
	private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_CONTACTS =
			new ArrayList<>(Collections.singletonList(
					new PermissionRequestHelper.PermissionSet(
							Manifest.permission.GET_ACCOUNTS,
							"")));
	/**
	 * Inflated in onCreateView and read by every update method, so those methods assume
	 * onCreateView has already run.
	 */
	private View rootView;
	/**
	 * Title and subtitle of the host's action bar, saved in onResume and put back in onPause so
	 * the host's bar shows its own text again after this screen.
	 */
	private CharSequence oldTitle;
	private CharSequence oldSub;

	public static PremiumStateFragment getInstance() {
		PremiumStateFragment ret = new PremiumStateFragment();

		// init the fragment with the arguments parameter
		Bundle bdl = new Bundle();
		// The key is the class's simple name plus ".was.permission.ask" plus 128, which gives
		// "PremiumStateFragment.was.permission.ask128". onResume and permissionDenied build the
		// same string, so all three places must stay in sync. It starts false, meaning no denial
		// has happened yet.
		bdl.putBoolean(PremiumStateFragment.class.getSimpleName() + ".was.permission.ask" + 128, false);
		ret.setArguments(bdl);

		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needed so onOptionsItemSelected receives the home (up) item that onResume enables.
		setHasOptionsMenu(true);
		rootView = inflater.inflate(
				R.layout.fragment_premium_state, container, false);

		if (rootView != null) {
			Log.v(PremiumStateFragment.class.getSimpleName(), "OnCreate");

			Button btn = rootView.findViewById(R.id.btn);
			if(btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

						// Not cancelable, so the user must choose Disconnect or Cancel; only
						// Disconnect reaches doDisconnectDevice.
						alertBuilder.setMessage(getString(R.string.premium_disconnectquestion)).setCancelable(false)
								.setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										doDisconnectDevice();
									}
								}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = alertBuilder.create();
						alert.setTitle(getString(R.string.premium_disconnect));
						alert.show();
					}
				});
			}

			View view = rootView.findViewById(R.id.line1);
			if(view!=null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						line1();
					}
				});
			}

			view = rootView.findViewById(R.id.line2);
			if(view!=null) {
				// On Amazon builds the login row and its arrow are hidden, so line2() cannot be
				// reached there.
				if(StoreTools.isAmazon()) {
					view.setVisibility(View.GONE);
					view = rootView.findViewById(R.id.imageView_Id_First_Arrow);
					if(view!=null) view.setVisibility(View.GONE);
				} else {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							line2();
						}
					});
				}
			}
		}
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up navigation pops this fragment from the host's back stack instead of finishing
				// the activity.
				getActivity().getSupportFragmentManager().popBackStack();
				ret = true;
				break;
			}
			default: {
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
	}

	/**
	 * Always requests authorisation for the device's account name and the subscription product. It
	 * also checks the account's assignment to a user, but only when HasNameAccount is true and the
	 * username or the password is non-empty. For example, HasNameAccount true with user "a" and
	 * password "" sends both requests. The observer then gets answers with the methods
	 * "authorisation" and "assigned".
	 */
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
	 * Refresh the premium state (if needed)
	 */
    @Override
    public void onResume() {
        super.onResume();

		// The toolbar from the layout becomes the support action bar only when the host is
		// PremiumStateActivity; other hosts keep their own bar.
		Toolbar mActionBarToolbar = rootView.findViewById(R.id.toolbar_actionbar);

		if(getActivity() instanceof PremiumStateActivity) {
			((PremiumStateActivity)getActivity()).setSupportActionBar(mActionBarToolbar);
			mActionBarToolbar.setVisibility(View.VISIBLE);
		}

		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Saved before the subtitle changes, so onPause can put back the host's own values.
			oldTitle = actionBar.getTitle();
			oldSub = actionBar.getSubtitle();
			actionBar.setSubtitle(R.string.premium_premiumstate);
		}

		if (!StoreTools.isAmazon()) {
			if (getActivity() instanceof AlertsProActivity) {
				// If this activity was called because of permission-problems we give the permission-dialog some
				// more space for the first. If the permission is also denied the second time the dialog closes.
				if (getArguments() != null && getArguments().getBoolean(PremiumStateFragment.class.getSimpleName() + ".was.permission.ask" + 128)) {
					getArguments().putBoolean(PremiumStateFragment.class.getSimpleName() + ".was.permission.ask" + 128, false);
					((AlertsProActivity) getActivity()).closeCurrentFragment();
				} else {
					// On O and up, when targeting O, authorisation needs an account name. If there
					// is none, ChooseGoogleAccountActivity is started with request code 138, and
					// its result arrives in onActivityResult.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							&& AlertsProApplication.isTargetingAndroid_O_orHigher()) {
						String accountName = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
						if (accountName == null) {
							// no account available - ask for a new one
							Intent i = new Intent(getActivity(), ChooseGoogleAccountActivity.class);
							startActivityForResult(i, 138);
						} else {
							startAuthorisation(getActivity(), this);
						}
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						// Before Android 6 we need to show a dialog to accept data to be sent
						if (!SendingPersonalDataInfoForOldAndroidVersionHelper.UserAgreeSendingPersonalData()) {
							// The consent dialog's callbacks decide the outcome: OK starts
							// authorisation, Cancel closes this fragment.
							SendingPersonalDataInfoForOldAndroidVersionHelper.start(getActivity(), new SendingPersonalDataInfoForOldAndroidVersionHelper.SendingPersonalDataInfoForOldAndroidVersionListener() {
								@Override
								public void onOK() {
									startAuthorisation(getActivity().getApplicationContext(), PremiumStateFragment.this);
								}

								@Override
								public void onCancel() {
									((AlertsProActivity) getActivity()).closeCurrentFragment();
								}
							});
						} else {
							startAuthorisation(getActivity().getApplicationContext(), this);
						}
					} else {
						PermissionRequestHelper.LinkBundle linkBundle = new PermissionRequestHelper.LinkBundle(AlertsProUrlBuilder.privatePolicy(), getString(R.string.des_privacylinktext), getString(R.string.des_privacylink));

						// Returns true only when the permission is already granted. Otherwise the
						// outcome arrives later in permissionsResult or permissionsRequestAborted.
						if (((AlertsProActivity) getActivity()).permissionRequest(
								NEEDED_PERMISSIONS_CONTACTS, 128,
								String.format(Locale.getDefault(), getString(R.string.permissions_infotext_authorisation), getString(R.string.app_name)),
								PremiumStateFragment.this, linkBundle)) {
							// permission already granted
							startAuthorisation(getActivity().getApplicationContext(), PremiumStateFragment.this);
						}
					}
				}
			}
        }

		// The views first show the cached Settings and preference state; the network answer
		// updates them later through update().
		updateDisconnectButton();
		updateState(Settings.getInstance().isPremium(), Settings.getInstance().getPremium());
		updateUserState();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Matches the code used in onResume. If no account was chosen, permissionDenied(128)
			// sets the retry flag and finishes the activity. When an account exists, the onResume
			// that follows the result finds it and starts authorisation.
			case 138: {
				// after returning from google-account-select:
				String accountName = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
				if (accountName == null) {
					// failed - finish the activity
					permissionDenied(128);
				} else {
					new Handler().postDelayed(
							new Runnable() {
								public void run() {
								}
							}, 500);
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
    public void onPause() {
        super.onPause();

		// Puts back the title and subtitle saved in onResume.
		if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity())
                    .getSupportActionBar();
            actionBar.setTitle(oldTitle);
            actionBar.setSubtitle(oldSub);
        }
    }

	private void updateDisconnectButton() {
		// The disconnect button is shown only while the device is linked to a named user account.
		Button btn = rootView.findViewById(R.id.btn);
		if(btn != null) {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity().getApplicationContext());
			boolean hosUserAccount = preferences.getBoolean("LoginFragment.HasNameAccount", false);
			btn.setVisibility(hosUserAccount ? View.VISIBLE : View.GONE);
		}
	}

	private void line1() {
		// A premium user taps to refresh the state from the server (not on Amazon). A non-premium
		// user sends an analytics event and starts the purchase flow, with this fragment observing
		// it.
		if (Settings.getInstance().isPremium()) {
			if (!StoreTools.isAmazon()) {
				startAuthorisation(getActivity().getApplicationContext(), PremiumStateFragment.this);
			}
		} else {
			if(getActivity()!=null) {
				AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
						AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Open Buy premium", BuySubscriptionActivity.PremiumFeatures.getCalledFromDescription(BuySubscriptionActivity.PremiumFeatures.Settings));
				StoreTools.startBuyingActivity(getActivity(), BuySubscriptionActivity.PremiumFeatures.Settings, this);
			}
		}
	}

	private void line2() {
		// Analytics are sent only while attached, but the login screen is started in either case.
		if(getActivity()!=null) {
			AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
					AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Login with account");
			AnalyticsHelper.logFacebookCustomEvent("Login");
		}
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Remove device from account
	 */
	private synchronized void doDisconnectDevice() {
		// The inOperation check, together with synchronized, keeps a second removal from starting
		// while UserAuth is busy; in that case the tap has no effect. The removal request is sent
		// first. Then the premium state and feed cache are cleared, and commit() writes the
		// preferences synchronously before the three views are refreshed. Username and password
		// are set to "" rather than removed, and startAuthorisation treats "" as absent.
		UserAuth uauth = UserAuth.getInstance();
		if(!uauth.inOperation()) {
			uauth.removeAccountFromUser(this, AlertsProUrlBuilder.getAccountName(getActivity().getApplicationContext()));
			Settings.getInstance().setPremium(null);
			FeedProxy.getInstance(new AlertsProUrlBuilder(getActivity().getApplicationContext()))
			.clearCache(null);
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor e = preferences.edit();
			e.remove("premium");
			e.remove("LoginFragment.HasNameAccount");
			e.putString("LoginFragment.Username", "");
			e.putString("LoginFragment.Password", "");
			e.commit();
			updateState(false, null);
			updateUserState();
			updateDisconnectButton();
		}
	}

	/**
	 * Update the view element so it reflects the given state.
	 * @param authorised user is premium
	 * @param endDate valid until date
	 */
	private void updateState(boolean authorised, Calendar endDate) {
		// getString throws IllegalStateException when the fragment is not attached; this catch
		// keeps a late call from crashing, leaving the views unchanged.
		try {
			TextView tv = rootView.findViewById(R.id.currentState);

			// Premium is shown only when authorised and an end date exists. Any other input is
			// treated as not premium: it clears the premium date in Settings and empties the feed
			// cache.
			if (authorised && endDate != null) {
				tv.setText(getString(R.string.part_premium_connected));
				Settings.getInstance().setPremium(endDate);

				View view = rootView.findViewById(R.id.imageWithdrawSubButton);
				if (view != null) {
					if(!StoreTools.isAmazon()) view.setVisibility(View.VISIBLE);
				}

				TextView tv1 = rootView.findViewById(R.id.currentStateValue);
				if (tv1 != null) {
					// The end date is shown as date plus time in the device's date and time
					// formats.
					tv1.setText(DateFormat.getDateFormat(
							getActivity().getApplicationContext()).format(
							endDate.getTime())
							+ " "
							+ DateFormat.getTimeFormat(
							getActivity().getApplicationContext()).format(
							endDate.getTime()));
				}
			} else {
				tv.setText(getString(R.string.premium_wetter));
				Settings.getInstance().setPremium(null);
				FeedProxy.getInstance(new AlertsProUrlBuilder(getActivity().getApplicationContext()))
						.clearCache(null);

				View view = rootView.findViewById(R.id.imageWithdrawSubButton);
				if (view != null) {
					view.setVisibility(View.GONE);
				}

			}
		} catch (IllegalStateException e) {
		    Log.e(PremiumStateFragment.class.getSimpleName(), e + " in updateState(boolean, Calendar)");
		}
    }

	private void updateUserState() {
		// Needs an attached activity to reach the preferences; when detached, the label is left
		// unchanged.
		if (getActivity() != null) {
			TextView tv = rootView.findViewById(R.id.currentState_User);

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity().getApplicationContext());
			if (preferences != null) {
				if (tv != null) {
					boolean hosUserAccount = preferences.getBoolean("LoginFragment.HasNameAccount", false);
					tv.setText(hosUserAccount ? getString(R.string.part_premium_connected) : getString(R.string.part_premium_disconnected));
				}
			}
		}
    }

	@Override
	public void update(Observable observable, Object data) {
		// UserAuth notifies observers possibly off the main thread, so all view work below goes
		// through runOnUiThread. Answers are dispatched by their method name.
		if (data instanceof ServiceResponse) {
			final ServiceResponse sr = (ServiceResponse) data;

			if (sr.getMethod().equals("authorisation")) {
				final UserAuth.Authorization auth = UserAuth
						.getAuthorizationFrom(sr);

				// No premium before, but premium now:
				// Change the premium-date to the given date
				final boolean wasPremium = Settings.getInstance().isPremium();

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A status other than 200 shows an error dialog with the status
							// number, such as "#500", and leaves the state unchanged.
							if (sr.getResponseStatus() != 200) {
								// show error message box:
								AlertDialog.Builder alert = new AlertDialog.Builder(
										getActivity());
								alert.setTitle(getString(R.string.error));
								alert.setMessage("#" + sr.getResponseStatus());
								alert.show();
							} else {
								updateState(auth.isAuthorized(),
										auth.dateUntil());
								updateUserState();
								if (!wasPremium && getActivity() != null) {
									PremiumObserver.refreshAfterPremium(getActivity(),
											Settings.getInstance().getPremium());
								}
							}
						}
					});
				}
			} else if (sr.getMethod().equals("uid")) {
				Log.v(PremiumStateFragment.class.getSimpleName(), "response uid! " + sr.getResponse());
			} else if (sr.getMethod().equals("getUserId")) {
				// Code 100 is logged as an unknown user: the premium date and the HasNameAccount
				// flag are cleared. The application context is used because the fragment may
				// already be gone.
				if (sr.getResponseCode() == 100) {
					Log.v(PremiumStateFragment.class.getSimpleName(), "ERROR Unknown user !");
					Settings.getInstance().setPremium(null);
					// the answer may come after the screen was closed
					final SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(AlertsProApplication.getAppContext());
					SharedPreferences.Editor e = preferences.edit();
					e.remove("LoginFragment.HasNameAccount");
					e.apply();

				}
            } else if (sr.getMethod().equals("remove")) {
                Log.v(PremiumStateFragment.class.getSimpleName(), "remove response " + sr.getResponse());
            } else if (sr.getMethod().equals("assigned")) {
				if (getActivity() != null) {
					final SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity().getApplicationContext());
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String response = sr.getResponse();
							// The digit right after the first '>' in the response decides the
							// link. For example, a response containing ">1" gives value 1, which
							// stores HasNameAccount true and shows connected; any other digit
							// stores false and shows disconnected.
							int index = response.indexOf('>');
							if (index != -1) {
								String digit = String.valueOf(response.charAt(index + 1));
								int value = Settings.getInteger(digit);
                                TextView tv = rootView.findViewById(R.id.currentState_User);
								SharedPreferences.Editor edit = preferences.edit();
								edit.putBoolean("LoginFragment.HasNameAccount", value == 1);
								edit.apply();
								tv.setText(value == 1 ? getString(R.string.part_premium_connected) : getString(R.string.part_premium_disconnected));
							}
						}
					});
				}
			} else {
				Log.e(PremiumStateFragment.class.getSimpleName(), "unknown response for method "
						+ sr.getMethod() + " - " + sr.getMessage());
			}
		}
    }

	@Override
	@SuppressLint("NewApi")
	public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = false;
		switch (requestCode) {
			// Only request code 128 is handled and reported as consumed; a denial goes to
			// permissionDenied.
			case 128: {
				if (!PermissionRequestHelper.evaluateResult(permissions, grantResults, NEEDED_PERMISSIONS_CONTACTS)) {
					permissionDenied(requestCode);
				}
				handled = true;
				break;
			}
		}
		return handled;
	}

	/**
	 * Closes the fragment when the permission request was aborted.
	 *
	 * @param requestCode request code
	 */
	@Override
	public void permissionsRequestAborted(int requestCode) {
		if (getActivity() instanceof AlertsProActivity) {
			((AlertsProActivity) getActivity()).closeCurrentFragment();
		}
	}

	@Override
	public void permissionDenied(int requestCode) {
		// Sets the flag that onResume checks, so the next resume closes the fragment instead of
		// asking a third time. The activity is then finished.
		if (requestCode == 128 && getArguments() != null) {
			// Remember that we've asked for the permission so it does not ask over and over again.
			// When the permission was denied we retry it - but not more than one time! Instead
			// we just finish this activity.
			getArguments().putBoolean(PremiumStateFragment.class.getSimpleName() + ".was.permission.ask" + requestCode, true);
		}

		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * Observer to update the preferences from authorisation responses
	 */
	public static class PremiumObserver implements Observer {
		/**
		 * Application-level observer with no views. wasPremiumCal is a snapshot taken at
		 * construction, so changes are measured against the state when the observer was created,
		 * not when the answer arrives.
		 */
		private Context context;
		private final Calendar wasPremiumCal;

		public PremiumObserver(Context ctx) {
			this.context = ctx;
			wasPremiumCal = Settings.getInstance().getPremium();
		}

		/**
		 * Copies auth.dateUntil() into Settings, then stores it as epoch milliseconds under
		 * "premium" if that makes the user premium. Otherwise it removes the key and logs an
		 * analytics event. commit() writes synchronously, and a failure is only logged.
		 */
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

		/**
		 * Sets the feed cache directory to the app's cache directory before clearing it. It then
		 * resets the forecast image count to 10 in both Settings and preferences and the warning
		 * level to "1". The premium date is written only when dateUntil is non-null, and apply()
		 * saves the edits in the background.
		 */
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
			// Expects every notification to carry a ServiceResponse, and reacts only to
			// "authorisation" and "getUserId".
			final ServiceResponse sr = (ServiceResponse) data;
			if (sr.getMethod().equals("authorisation")) {
				final SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);

				boolean wasPremium = wasPremiumCal != null;
				UserAuth.Authorization auth = UserAuth.getAuthorizationFrom(sr);

				updatePrefs(context, preferences, auth);

				// Logs a change in either direction. For example, going from no snapshot to
				// premium gives "from false- to true (message)".
				if(wasPremium != Settings.getInstance().isPremium()) {
					String changeMessage = "from " + String.valueOf(wasPremium) +
							(wasPremiumCal != null ? wasPremiumCal.getTime().toString() : "-")
							+ " to " +
							String.valueOf(Settings.getInstance().isPremium()) +
							" (" + sr.getMessage() + ")";
					AnalyticsHelper.sendAnalyticEvent(context.getApplicationContext(),
							AnalyticsHelper.TrackerName.APP_TRACKER, "mainview", "Subscription changed", changeMessage);
				}

				// Caches and feed settings are reset only when premium begins, not when it ends or
				// stays the same.
				if (!wasPremium && Settings.getInstance().isPremium()) {
					refreshAfterPremium(context);
				}
			} else if (sr.getMethod().equals("getUserId")) {
				// Same unknown-user handling as the fragment, plus an analytics event; the flag
				// removal is committed synchronously.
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
