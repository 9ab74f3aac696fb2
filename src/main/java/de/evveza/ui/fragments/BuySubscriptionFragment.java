/*
 * Shows the premium purchase screen in one of two layouts and takes a subscription purchase from
 * button tap to premium activation. A tap goes through line1 or line2 to buy, which checks billing
 * support and a one-minute purchase block kept in shared preferences, then asks the hosting
 * BuySubscriptionActivity to start the in-app purchase with mPurchaseFinishedListener. On success
 * the listener reports analytics and starts authorisation with this fragment as observer; update
 * parses the ServiceResponse and, if premium is now active, clears the block and feed cache,
 * notifies the activity and pops the fragment. onResume first makes sure an account is available,
 * using an account picker, a consent dialog or a contacts permission depending on the Android
 * version, and closes the fragment or finishes the activity when the user declines.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.alertspro.R;
import com.mg.alertspro.billing.BillingService;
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
import de.evveza.WebViewActivity;
import de.evveza.billing.v3.IabHelper;
import de.evveza.billing.v3.IabResult;
import de.evveza.billing.v3.Purchase;
import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.ChooseGoogleAccountActivity;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.SendingPersonalDataInfoForOldAndroidVersionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Fragment to manage buying stuff
 */
public class BuySubscriptionFragment extends AlertsProPermissionFragment implements Observer {
	/**
	 * Fills the mode 1 layout for the feature in pf: each case sets header text, description text
	 * and a screenshot. Nothing is set and no listener is attached when v or pf is null or when
	 * any of the four views is missing from the layout.
	 */
	private void initAdditionalPremiumFeatureViewElements() {
		if (v != null) {
			if (pf != null) {
				TextView mHeaderTextView = (TextView) v.findViewById(R.id.premium_feature_header_label);
				TextView mDetailedInfoTextView = (TextView) v.findViewById(R.id.premium_feature_text_label);
				ImageView mImageView = (ImageView) v.findViewById(R.id.premium_feature_screenshot);
				Button mButton = (Button) v.findViewById(R.id.premium_feature_button);
				if (mHeaderTextView != null && mDetailedInfoTextView != null && mImageView != null && mButton != null) {
					switch (pf) {
						case Lightning:
							mHeaderTextView.setText(R.string.premium_feature_lightning_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_lightning_text);
							// The screenshot is decoded inside try, so an OutOfMemoryError only
							// leaves the image empty while the header and text set above stay
							// visible; every case repeats this pattern.
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_lightning);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case NoAds:
							mHeaderTextView.setText(R.string.premium_feature_no_ads_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_no_ads_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_noads);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case PlayRadSat:
							mHeaderTextView.setText(R.string.premium_feature_play_radsat_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_play_radsat_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_playradsat);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						// Push and PushSettings share the same screenshot resource and differ only
						// in their strings.
						case Push:
							mHeaderTextView.setText(R.string.premium_feature_push_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_push_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_pushsettings);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case PushSettings:
							mHeaderTextView.setText(R.string.premium_feature_push_settings_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_push_settings_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_pushsettings);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case MapZooming:
							mHeaderTextView.setText(R.string.premium_feature_zoom_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_zoom_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_mapzooming);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case ShowDetailsOnMap:
							mHeaderTextView.setText(R.string.premium_feature_showdetails_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_showdetails_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_warnmapdetails);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case Settings:
							mHeaderTextView.setText(R.string.premium_feature_settings_settings_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_settings_settings_text);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_settings);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
						case EnableDisableSevereWeatherReport:
							mHeaderTextView.setText(R.string.premium_feature_enable_severe_weather_report_header);
							mDetailedInfoTextView.setText(R.string.premium_feature_enable_severe_weather_report_info);
							try {
								mImageView.setImageResource(R.drawable.pf_screenshot_swreport);
							} catch (OutOfMemoryError e) {
								Log.e(TAG, e + " in initAdditionalPremiumFeatureViewElements(): can not set image");
							}
							break;
					}

					// The button opens LoginActivity, not a purchase.
					mButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
						}
					});

					// Tapping the screenshot records where the purchase came from, then starts the
					// same 12 month purchase as the first subscription row.
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Buy Premium via PremiumFeatureImage", calledFromDescription);
							}
							line1();
						}
					});
				}
			}
		}
	}

	/**
	 * Evaluated once when the class loads; it gates most of the verbose and error logging below.
	 */
	private static final boolean DEBUG = Log.isLogging();

	/**
	 * A single permission set with GET_ACCOUNTS, requested in onResume and evaluated again in
	 * permissionsResult.
	 */
	private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_CONTACTS = new ArrayList<>(Collections.singletonList(new PermissionRequestHelper.PermissionSet(Manifest.permission.GET_ACCOUNTS, "")));

	private static final String TAG = "BuySubscriptionFragment";

	/**
	 * The codes are distinct so onActivityResult and permissionDenied can tell the flows apart;
	 * PERMISSION_REQUEST_GET_AUTOMATIC_USERNAME_CODE matches no case in permissionDenied, so it
	 * only finishes the activity.
	 */
	private static final int PERMISSION_REQUEST_CONTACTS_CODE = 177;
	private static final int RESULT_CODE_CHOOSE_ACCOUNT = 138;
	private static final int PERMISSION_REQUEST_GET_AUTOMATIC_USERNAME_CODE = 128;

	private static final String KEY_MODE = "alertspro.buysubscriptionfragment.mode";
	private static final String KEY_PF = "alertspro.buysubscriptionfragment.premiumfeature";
	private static final String KEY_CDF = "alertspro.buysubscriptionfragment.calledfromdescription";
	/**
	 * The key carries the contacts request code as a suffix, giving
	 * "BuySubscriptionFragment.was.permission.ask177".
	 */
	private static final String KEY_WAS_PERMISSION_ASK = "BuySubscriptionFragment.was.permission.ask" + PERMISSION_REQUEST_CONTACTS_CODE;

	/**
	 * creates subscription fragment
	 *
	 * @param mode
	 *            which premium fragment should be displayed normal mode = premium fragment, 1 = normal premium fragment with introspection of available premium feature in the background
	 * @param pf
	 *            used premium feature, if mode is 1
	 * @param calledfromdescription
	 *            description of the caller, used for analytics
	 * @return the new fragment
	 */
	public static BuySubscriptionFragment newInstance(int mode, BuySubscriptionActivity.PremiumFeatures pf, String calledfromdescription) {
		// A null pf or description is left out of the bundle, so onCreate leaves those fields
		// null; the permission flag always starts false.
		BuySubscriptionFragment ret = new BuySubscriptionFragment();
		Bundle bdl = new Bundle(2);
		bdl.putInt(KEY_MODE, mode);
		if (pf != null) {
			bdl.putSerializable(KEY_PF, pf);
		}
		if (calledfromdescription != null) {
			bdl.putString(KEY_CDF, calledfromdescription);
		}
		bdl.putBoolean(KEY_WAS_PERMISSION_ASK, false);
		ret.setArguments(bdl);
		return ret;
	}

	/**
	 * creates subscription fragment in normal mode
	 */
	public static BuySubscriptionFragment newInstance() {
		// Mode 0 selects the plain purchase layout.
		return newInstance(0, null, null);
	}

	/**
	 * The feature presented in mode 1, read from the arguments in onCreate.
	 */
	private BuySubscriptionActivity.PremiumFeatures pf;

	/**
	 * Root view from onCreateView; it stays null when mode is neither 0 nor 1.
	 */
	private View v;

	private BillingService mBillingService;

	/**
	 * Helper returned by BuySubscriptionActivity.buySKU; the purchase callback does nothing while
	 * it is null.
	 */
	private IabHelper mHelper;

	/**
	 * Copied from BuySubscriptionActivity.inAppSupport each time the view is created; buy refuses
	 * while it is false.
	 */
	private boolean billingAllowed = false;

	private int mode = 0;

	/**
	 * Action bar title from before this fragment replaced it, restored in onPause.
	 */
	private CharSequence oldTitle;

	private String calledFromDescription;

	/**
	 * Receives the outcome of the purchase flow started in buy.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Callback for when a purchase is finished

		@Override
		public void update(Observable obs, Object data) {
			// Only ServiceResponse data is passed on to the fragment's own update, which decides
			// whether premium became active.
			if (data instanceof ServiceResponse) {
				BuySubscriptionFragment.this.update(obs, data);
			}
		}

		// Reports the paid price to analytics. The price saved under "<sku>.price" must be a
		// number and a currency separated by whitespace: "4,99 EUR" becomes "4.99 EUR", splits
		// into "4.99" and "EUR", and sends 4.99 with EUR. An empty price or any other number of
		// parts, such as "1 234,99 EUR" with three, is skipped; a number that fails to parse is
		// logged.
		private void sendECommerce(final Purchase purchase) {
			if (purchase != null) {
				try {
					final JSONObject jo = new JSONObject(purchase.getOriginalJson());
					final String sku = jo.getString("productId");
					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BuySubscriptionFragment.this.getActivity());
					if (preferences != null) {
						final String priceInLocal = preferences.getString(sku + ".price", "");

						if (!priceInLocal.equals("")) {
							final String regex = "\\s+";

							final String priceString = priceInLocal.replace(",", ".");
							final String splited[] = priceString.split(regex);

							if (splited.length == 2) {
								try {
									final double priceMU = Double.parseDouble(splited[0]);

									final String currency = splited[1];
									AnalyticsHelper.sendAdjustPurchasePremiumEvent(priceMU, currency);
								} catch (final NumberFormatException e) {
									Log.e(TAG, e + " on extract price for " + sku);
								}

							}
						}
					}
				} catch (final Exception e) {
					// Any failure, such as malformed purchase JSON or a missing productId, is
					// swallowed so the flow still goes on to authorisation.
					if (DEBUG) {
						Log.e(TAG, e + " on sending eCommerce analytics data ");
					}
				}
			}
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// mHelper is set only by buy, so a callback that arrives while no helper is stored is
			// ignored.
			if (mHelper == null) {
				if (DEBUG) {
					Log.e(TAG, "no iaphelper");
				}
				return;
			}
			final Context context = AlertsProApplication.getAppContext();
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				// Response -1005 is handled as an abort: it sends abort events, shows the
				// user-cancel message and clears the buy block so the user can try again at once.
				// Any other failure shows buy_not_allowed and keeps the block for its minute.
				if (result.getResponse() != -1005) {
					showInfo(R.string.buy_not_allowed);
				} else {
					if (result.getResponse() == -1005) {
						AnalyticsHelper.sendAnalyticEvent(context, AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Buy Premium abort", calledFromDescription);
						AnalyticsHelper.sendAnalyticEvent("Buy_Premium_Abort", calledFromDescription);
						showInfo(R.string.buy_not_allowed_no_google_play_support_user_cancel);
						resetBuyRunning();
					}
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				showInfo(R.string.buy_not_allowed);
				return;
			}
			if (DEBUG) {
				Log.v(TAG, "Purchase successful.");
			}

			// On the success path analytics and the price report come first, then authorisation;
			// premium is granted only later, in update.
			if (context != null) {
				AnalyticsHelper.sendAnalyticEvent(context, AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Buy Premium successful", calledFromDescription);
			}
			sendECommerce(purchase);
			PremiumStateFragment.startAuthorisation(context, BuySubscriptionFragment.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read once here; mode picks the layout in onCreateView, so it has to be set
		// before the view is created.
		Bundle bdl = getArguments();
		if (bdl != null) {
			if (bdl.containsKey(KEY_MODE)) {
				mode = bdl.getInt(KEY_MODE);
			}
			if (bdl.containsKey(KEY_PF)) {
				pf = (BuySubscriptionActivity.PremiumFeatures) bdl.getSerializable(KEY_PF);
			}
			if (bdl.containsKey(KEY_CDF)) {
				calledFromDescription = bdl.getString(KEY_CDF);
			}

			if (calledFromDescription != null) {
				// Counts one event for each onCreate that has a caller description.
				AnalyticsHelper.sendAnalyticEvent("tried_premium_function", calledFromDescription);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Needed so that onOptionsItemSelected receives the home button.
		setHasOptionsMenu(true);
		// Modes other than 0 and 1 leave v null, and the method then returns null without wiring
		// any views.
		if (mode == 0) {
			v = inflater.inflate(R.layout.fragment_buy_subscription, container, false);
		} else if (mode == 1) {
			v = inflater.inflate(R.layout.additional_premium_fragment_content, container, false);
		}

		if (v != null) {
			if (mode == 1) {
				initAdditionalPremiumFeatureViewElements();
			}

			if (getActivity() instanceof AppCompatActivity) {
				// Installs the layout's own toolbar as action bar when it has one; otherwise the
				// activity's current action bar is adjusted.
				Toolbar mActionBarToolbar = (Toolbar) v.findViewById(R.id.app_bar);
				if (mActionBarToolbar != null) {
					((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
				}
				ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					// The title is saved before it is overwritten so onPause can put it back.
					oldTitle = actionBar.getTitle();
					if (mode == 1) {
						actionBar.setTitle(getString(R.string.title_activity_additional_premium_features));
					} else {
						actionBar.setTitle(getString(R.string.title_activity_buy_premium));
					}
					actionBar.setSubtitle(null);
					actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
				}
			}

			// In debuggable builds the buy block is cleared on every view creation, so repeated
			// test purchases are not held up by the one-minute block.
			if (Log.isDebuggable(getActivity().getApplicationContext())) {
				resetBuyRunning();
			}
			billingAllowed = BuySubscriptionActivity.inAppSupport;

			// The zero row buys the 12 month subscription and the first row the 3 month one.
			View zero = v.findViewById(R.id.subscription_zero_layout);
			if (zero != null) {
				zero.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line1();
					}
				});
			}

			View first = v.findViewById(R.id.subscription_first_layout);
			if (first != null) {
				first.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line2();
					}
				});
			}

			TextView policy = (TextView) v.findViewById(R.id.privacy_policy_label);
			// Underlines the whole label so it reads as a link; a tap opens the privacy policy URL
			// in WebViewActivity.
			SpannableString content = new SpannableString(getString(R.string.link_privacy_policy));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			if (policy != null) {
				policy.setText(content);
				policy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("WebViewActivity.URL", AlertsProUrlBuilder.privatePolicy());
						intent.putExtra("WebViewActivity.TITLE", getString(R.string.link_privacy_policy));
						startActivity(intent);
					}

				});
			}
		}
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation pops the fragment back stack instead of finishing the activity.
				getActivity().getSupportFragmentManager().popBackStack();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reinstalls the layout toolbar as action bar on every resume, but only when the host is
		// BuySubscriptionActivity.
		Toolbar mActionBarToolbar = (Toolbar) v.findViewById(R.id.app_bar);
		if (mActionBarToolbar != null && getActivity() instanceof BuySubscriptionActivity) {
			((BuySubscriptionActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
			mActionBarToolbar.setVisibility(View.VISIBLE);
			((BuySubscriptionActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (DEBUG) {
			Log.e(TAG, "onResume()");
		}
		// Only logs; purchases are still governed by the checks in buy.
		if (mBillingService != null && !mBillingService.checkBillingSupported()) {
			if (DEBUG) {
				Log.e(TAG, "payment not allowed");
			}
		}

		{
			TextView tv = (TextView) v.findViewById(R.id.headerLabel);
			if (tv != null) {
				tv.setText(getString(R.string.buy_premium_header));
			}
		}

		// Set by permissionDenied after a refused contacts request: on the next resume the flag is
		// cleared and the fragment closes instead of asking again.
		if (getArguments() != null && getArguments().getBoolean(KEY_WAS_PERMISSION_ASK)) {
			getArguments().putBoolean(KEY_WAS_PERMISSION_ASK, false);
            ((AlertsProActivity) getActivity()).closeCurrentFragment();
        } else {
            if (getActivity() instanceof AlertsProActivity) {
                // On Android O and later, when the app targets O, no contacts permission is
                // requested; an account picker starts only when no account name is stored yet, and
                // its result arrives in onActivityResult.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && AlertsProApplication.isTargetingAndroid_O_orHigher()) {
                    String accountName = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
                    if (accountName == null) {
                        Intent i = new Intent(getActivity(), ChooseGoogleAccountActivity.class);
                        startActivityForResult(i, RESULT_CODE_CHOOSE_ACCOUNT);
                    }
                } else {
                    // Below Android M there are no runtime permissions, so consent to sending
                    // personal data is asked instead, and only when it was not given before;
                    // cancel closes the fragment and OK keeps it open.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // start pre question
                        if (!SendingPersonalDataInfoForOldAndroidVersionHelper.UserAgreeSendingPersonalData()) {
                            SendingPersonalDataInfoForOldAndroidVersionHelper.start(getActivity(), new SendingPersonalDataInfoForOldAndroidVersionHelper.SendingPersonalDataInfoForOldAndroidVersionListener() {
                                @Override
                                public void onOK() {
                                    // do nothing
                                }

                                @Override
                                public void onCancel() {
                                    ((AlertsProActivity) getActivity()).closeCurrentFragment();
                                }
                            });
                        }
                    } else {
                        // From M onward GET_ACCOUNTS is requested at runtime with a privacy policy
                        // link; the answer returns through permissionsResult, permissionDenied or
                        // permissionsRequestAborted.
                        PermissionRequestHelper.LinkBundle linkBundle = new PermissionRequestHelper.LinkBundle(AlertsProUrlBuilder.privatePolicy(), getString(R.string.link_privacy_policy), getString(R.string.permissions_explain_contact));
                        ((AlertsProActivity) getActivity()).permissionRequest(NEEDED_PERMISSIONS_CONTACTS, PERMISSION_REQUEST_CONTACTS_CODE,
                                String.format(Locale.getDefault(), getString(R.string.permission_request_message2), getString(R.string.app_name)), this, linkBundle);
                    }
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when a billing service is held.
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Restores the title saved in onCreateView.
		if (getActivity() instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(oldTitle);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Key for the time in milliseconds when the last purchase started; it lives in default shared
	 * preferences, so every instance of this fragment sees the same block.
	 */
	static final String PREF_BUY_BLOCK = "com.mg.alertspro.buyblock";

	/**
	 * True when the stored start time lies within one minute either side of now. With now at
	 * 12:00:00, a stamp of 11:59:30 is neither after 12:01:00 nor before 11:59:00 and counts as
	 * running; 11:58:30 fails the second check and does not. A missing stamp (0) never counts.
	 */
	boolean isBuyRunning() {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		long dateValue = preferences.getLong(PREF_BUY_BLOCK, 0);

		if (dateValue != 0) {
			Calendar check = Calendar.getInstance();
			Calendar current = Calendar.getInstance();

			check.setTimeInMillis(dateValue);
			current.add(Calendar.MINUTE, 1);
			// a buy counts as running if it was started less than one minute from now
			if (!current.before(check)) {
				// Moves current from one minute ahead to one minute behind now to test the lower
				// bound.
				current.add(Calendar.MINUTE, -2);
				if (!current.after(check)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Clears the block so buy can start a new purchase at once; does nothing while detached, and
	 * apply writes in the background.
	 */
	void resetBuyRunning() {
		if (getActivity() != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor e = preferences.edit();
			e.remove(PREF_BUY_BLOCK);
			e.apply();
			if (DEBUG) {
				Log.v(TAG, "resetBuyRunning");
			}
		}
	}

	/**
	 * Stamps the current time; buy calls this only after buySKU returns without an
	 * IllegalStateException.
	 */
	void setBuyRunning() {
		if (getActivity() != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			SharedPreferences.Editor e = preferences.edit();
			long value = Calendar.getInstance().getTimeInMillis();
			e.putLong(PREF_BUY_BLOCK, value);
			e.apply();
			if (DEBUG) {
				Log.v(TAG, "setBuyRunning");
			}
		}
	}

	/**
	 * Checks in order: billing support, the one-minute block, then that the host is
	 * BuySubscriptionActivity, which starts the store flow. p is handed to buySKU unchanged, and
	 * both line methods pass null.
	 */
	void buy(String sku, final String p) {
		if (!billingAllowed) {
			showInfo(R.string.buy_not_allowed);
			return;
		}
		if (DEBUG) {
			Log.v(TAG, "buy sku " + sku);
		}
		if (isBuyRunning()) {
			// Reads the stamp again only to log when the blocking purchase began.
			long dateValue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getLong(PREF_BUY_BLOCK, 0);
			Calendar current = Calendar.getInstance();
			current.setTimeInMillis(dateValue);

			if (DEBUG) {
				Log.v(TAG, "buy is running since " + current.getTime().toString());
			}
			showInfo(R.string.buy_is_running);
		} else {
			if (getActivity() != null && getActivity() instanceof BuySubscriptionActivity) {
				BuySubscriptionActivity parent = (BuySubscriptionActivity) getActivity();
				try {
					// The returned helper is kept so the purchase callback can proceed; the block
					// is set only after this call succeeds, so a thrown IllegalStateException
					// leaves no block.
					mHelper = parent.buySKU(mPurchaseFinishedListener, sku, p);
					setBuyRunning();
				} catch (IllegalStateException e) {
					if (DEBUG) {
						Log.e(TAG, "java.lang.IllegalStateException ", e);
					}
				}
			} else {
				showInfo(R.string.buy_not_allowed);
			}
		}
	}

	// first subscription zero button callback (normally 12 month premium)
	void line1() {
		// Analytics events are sent before buy, so they are recorded even when buy then refuses
		// because billing is unsupported or a purchase is already running.
		AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Buy Premium 12 Month", calledFromDescription);
		AnalyticsHelper.logFacebookPurchaseEvent("premium12");
		AnalyticsHelper.sendAdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
		buy("com.mg.alertspro.premium12", null);
	}

	// second subscription first button callback (normally 3 month premium)
	void line2() {
		// Same flow as line1, for the premium3 product.
		AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(), AnalyticsHelper.TrackerName.APP_TRACKER, "settings", "Buy Premium 3 Month", calledFromDescription);
		AnalyticsHelper.logFacebookPurchaseEvent("premium3");
		AnalyticsHelper.sendAdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
		buy("com.mg.alertspro.premium3", null);
	}

	public void onPurchaseCompleted() {
		// Clears the block first so a later purchase is not refused.
		resetBuyRunning();
		Activity activity = getActivity();
		if (activity != null) {
			// Drops cached feed data from before the purchase and sets the cache directory again
			// on the shared proxy.
			FeedProxy fp = FeedProxy.getInstance(new AlertsProUrlBuilder(activity.getApplicationContext()));
			fp.clearCache(null);
			fp.setCacheDir(activity.getCacheDir().getAbsolutePath());

			// runOnUiThread lets this run from any thread; on the UI thread it executes right
			// away.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showInfo(R.string.apconfigureoptions_toastPurchaseSuccessful);
					PushSettingsFragment.allPushesOn(getActivity());
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RESULT_CODE_CHOOSE_ACCOUNT:
				{
					// The picker's resultCode is ignored; only whether an account name is now
					// stored matters. With none, the flow ends through permissionDenied, which
					// finishes the activity.
					String accountName = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
					if (accountName == null) {
						permissionDenied(PERMISSION_REQUEST_GET_AUTOMATIC_USERNAME_CODE);
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
							}

						}, 500);
					}
					break;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void permissionDenied(int requestCode) {
		// Only a contacts denial sets the flag read in onResume; for any code the host activity is
		// finished.
		switch (requestCode) {
			case PERMISSION_REQUEST_CONTACTS_CODE:
				if (getArguments() != null) {
					getArguments().putBoolean(KEY_WAS_PERMISSION_ASK, true);
				}
				break;
		}
		if (getActivity() != null) {
			getActivity().finish();
		}
		return;
	}

	@Override
	public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean ret = false;
		switch (requestCode) {
			case PERMISSION_REQUEST_CONTACTS_CODE:
				// A refused contacts request goes to permissionDenied; the contacts code is
				// reported as handled whether or not the permission was granted, and any other
				// code returns false.
				if (!PermissionRequestHelper.evaluateResult(permissions, grantResults, NEEDED_PERMISSIONS_CONTACTS)) {
					permissionDenied(PERMISSION_REQUEST_CONTACTS_CODE);
				}
				ret = true;
				break;
			default:
				break;
		}
		return ret;
	}

	@Override
	public void permissionsRequestAborted(int requestCode) {
		// An aborted request closes the fragment, but only when the host is an AlertsProActivity.
		if (getActivity() instanceof AlertsProActivity) {
			((AlertsProActivity) getActivity()).closeCurrentFragment();
		}
		return;
	}

	/**
	 * Shows nothing while the fragment is detached.
	 */
	void showInfo(int resourceId) {
		if (getActivity() != null) {
			Toast.makeText(getActivity().getApplicationContext(), getString(resourceId), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only logs, and only when DEBUG is set; callers show their own message.
	 */
	void complain(String message) {
		if (DEBUG) {
			Log.e(TAG, "**** AlertsPro Error: " + message);
		}
	}

	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Parses the server's validation reply and returns whether Settings now reports premium. The
	 * response gets an XML declaration in front before parsing; validUntil is looked up first as
	 * an element, then as the validUntil attribute of validation. A non-empty value sets the
	 * premium end date; with none, the earlier premium state is returned unchanged.
	 */
	public static boolean updatePremiumFromResponse(ServiceResponse sr) {
		UserAuth.parseError(sr);
		if (DEBUG) {
			Log.v(TAG, "updatePremiumFromResponse... response code: " + sr.getResponseCode());
		}

		String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sr.getResponse();
		Document d = UserAuth.getDocument(s);

		// A missing or non-numeric valid attribute ends as 0, since Integer.parseInt throws
		// NumberFormatException on null as well; the value is only logged.
		int valid = 0;
		try {
			valid = Integer.parseInt(UserAuth.getValueAttributes(d, "validation", "valid"));
		} catch (NumberFormatException e) {
			valid = 0;
		}

		String validUntil = "";
		if (d != null) {
			validUntil = UserAuth.getValue(d, "validUntil");
			if (validUntil == null) {
				validUntil = UserAuth.getValueAttributes(d, "validation", "validUntil");
			}
		}
		if (DEBUG) {
			Log.v(TAG, "valid " + valid);
			Log.v(TAG, "validUntil " + validUntil);
		}
		if (validUntil != null && validUntil.length() > 0) {
			final Settings settings = Settings.getInstance();
			settings.setPremium(UserAuth.parseDateTime(validUntil));
		}
		final Settings settings = Settings.getInstance();
		return settings.isPremium();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Acts only when the response makes Settings report premium; any other reply is ignored
		// and the buy block stays in place.
		if (data instanceof ServiceResponse) {
			ServiceResponse sr = (ServiceResponse) data;
			boolean premiumBought = updatePremiumFromResponse(sr);
			if (premiumBought) {
				// After completion the parent activity gets the same response and the fragment
				// leaves the back stack; an IllegalStateException anywhere in these steps is only
				// logged.
				try {
					onPurchaseCompleted();

					Activity parent = getActivity();
					if (parent instanceof BuySubscriptionActivity) {
						((BuySubscriptionActivity) parent).update(observable, data);
					} else {
						Log.e(TAG, "Illegal parent " + parent);
					}

					if (getActivity() != null) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				} catch (IllegalStateException e) {
					if (DEBUG) {
						Log.e(TAG, e + " in update(Observable, Object)");
					}
				}
			}
		}
	}
}
