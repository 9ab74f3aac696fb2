/*
 * Builds the settings screen from the preferences XML resource. It wires click handlers that open
 * detail fragments, the ringtone picker or the purchase flow, and it removes entries that the
 * current store, platform level or region setting rules out. Status summaries are set once in
 * onCreate and then kept in step by onSharedPreferenceChanged, which is registered in onResume and
 * unregistered in onPause. onPause also copies the unit choices into the Settings singleton.
 * Turning on automatic location can start a coarse-location permission request; its callbacks
 * write the final value back and reset favourites. Static helpers read and write some of the same
 * keys from any Context.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AnalyticsHelper;
import de.evveza.BuySubscriptionActivity;
import de.evveza.Log;
import de.evveza.MainActivity;
import de.evveza.model.AlertsProActivity;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.StoreTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Settings fragment
 */
@SuppressWarnings("deprecation")
public class PreferenceFragment extends PreferenceFragmentSupport implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Used twice with request code 87: once to ask for the permission in onSharedPreferenceChanged
     * and once to check the grant in permissionsResult. Both calls must use the same list.
     */
    private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_AUTOLOCATION = new ArrayList<>(Arrays.asList(
            new PermissionRequestHelper.PermissionSet(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_explain_locate)
    ));

    private static final String TAG = "PreferenceFragment";
    /**
     * Shared holder for whichever unit ListPreference was looked up last. It is reassigned before
     * each use in onCreate and onSharedPreferenceChanged, so no value carries over between uses.
     */
    private ListPreference mListPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the default shared-preferences store of the application context, the same store
        // the static helpers below open, so values written in one place are seen in the other.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Every findPreference call below searches the hierarchy inflated here. A key missing from
        // that XML yields null, which is why each block checks for null before use.
        addPreferencesFromResource(R.xml.preferences);

		/*find global preference actions*/
        Preference customPref = findPreference("warn_colors");
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cast assumes the host is MainActivity; any other host throws
                    // ClassCastException when the entry is clicked.
                    MainActivity main = (MainActivity) getActivity();
                    // On small displays the info fragment is opened directly. On large displays
                    // the back stack is first popped down to and including the entry with id 2,
                    // then the fragment is opened through the three-argument openFragment. The
                    // same pattern repeats for every detail screen in this class.
                    if (!MainActivity.isLargeDisplay) {
                        main.openFragment(new WarnLevelInfoFragment());

                    } else {
                        getActivity().getSupportFragmentManager().popBackStackImmediate(2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        main.openFragment(null, new WarnLevelInfoFragment(), true);
                    }
                    return true;
                }
            });
        }

        customPref = findPreference("warn_symbols");
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity main = (MainActivity) getActivity();
                    if (!MainActivity.isLargeDisplay) {
                        main.openFragment(new WarnSymbolInfoFragment());

                    } else {
                        getActivity().getSupportFragmentManager().popBackStackImmediate(2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        main.openFragment(null, new WarnSymbolInfoFragment(), true);
                    }
                    return true;
                }
            });
        }
        customPref = findPreference("prefs_showswr");
        if (customPref != null) {
            // Where isAllowedToBuyPremium is false, the severe weather report toggle gets no
            // handler and is removed from its category instead.
            if (isAllowedToBuyPremium()) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean result = false;
                        // Preference runs its own onClick before this listener, so a
                        // CheckBoxPreference has already toggled and stored its new value by now.
                        // For a non-premium user the purchase flow starts and the key is forced
                        // back to true. onSharedPreferenceChanged then re-checks the box, so the
                        // user cannot leave it off.
                        if (!Settings.getInstance().isPremium()) {
                            StoreTools.startBuyingActivity(getActivity(),
                                    BuySubscriptionActivity.PremiumFeatures.EnableDisableSevereWeatherReport,
                                    PreferenceFragment.this);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("prefs_showswr", true);
                            edit.apply();
                            result = true;
                        } else {
                            // The fragment may already be detached when the click arrives. In that
                            // case no event is sent and the method returns false.
                            if (getActivity() != null) {
                                AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                        AnalyticsHelper.TrackerName.APP_TRACKER,
                                        "settings",
                                        "Enable/ disable severe weather report",
                                        pref.getBoolean("prefs_showswr", true)
                                                ? "enable"
                                                : "disable");
                                result = true;
                            }
                        }
                        return result;
                    }
                });
                //initial setting
                boolean isEnabled = pref.getBoolean("prefs_showswr", true);
                customPref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                        : getString(R.string.preferences_property_status_inactive));
            }
            //remove this entry where premium can't be bought
            else {
                // The category key comes from a string resource rather than a literal, so the
                // resource and the XML key must match for the removal to happen.
                PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.preferences_category_severe_weather_report));
                if (category != null) {
                    category.removePreference(customPref);
                }
            }
        }


        customPref = findPreference("prefs.appinfo.push.enabled");
        if (customPref != null) {
            //initial setting
            boolean isEnabled = appinfoPushEnabled(getActivity().getApplicationContext());
            customPref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                    : getString(R.string.preferences_property_status_inactive));
        }

        customPref = findPreference("prefs_showswr_push");
        if (customPref != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only reports the toggle to analytics. The stored value and summary are
                    // handled by onSharedPreferenceChanged.
                    if (getActivity() != null) {
                        AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                AnalyticsHelper.TrackerName.APP_TRACKER,
                                "settings",
                                "Enable/ disable severe weather report push",
                                pref.getBoolean("prefs_showswr_push", true)
                                        ? "enable"
                                        : "disable");
                    }
                    return true;
                }
            });
            //initial setting
            boolean isEnabled = pref.getBoolean("prefs_showswr_push", true);
            customPref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                    : getString(R.string.preferences_property_status_inactive));
            // The push toggle can be used only while the severe weather report is on. For premium
            // users, onSharedPreferenceChanged keeps this state in step when the report toggle
            // changes.
            customPref.setEnabled(pref.getBoolean("prefs_showswr", true));
        }

        // The default is true, so the category stays unless the flag was explicitly stored as
        // false. Both the group and its parent screen must be found before the whole category is
        // removed from the warnings screen.
        if (!preferences.getBoolean("prefs_swr_available_for_current_region", true)) {
            //remove whole category
            PreferenceGroup mGroup = (PreferenceGroup) findPreference(getString((R.string.preferences_category_severe_weather_report)));
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.preferences_category_warnings));
            if (preferenceScreen != null && mGroup != null) {
                preferenceScreen.removePreference(mGroup);
            }
        }

        customPref = findPreference("wantautolocation");
        if (customPref != null) {
            //initial setting
            boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("wantautolocation", true);
            customPref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                    : getString(R.string.preferences_property_status_inactive));

        }

        customPref = findPreference("warn_tone");
        if (customPref != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // This is the display name saved by onActivityResult. It is empty when no tone was
            // ever picked or when silence was chosen.
            String name = pref.getString("notificationToneNamePref", "");
            customPref.setSummary(name);

            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = null;
                    // When nothing is stored, the picker opens on the system default notification
                    // sound. The sentinel written for silence leaves uri null, so no existing tone
                    // is passed.
                    String path = pref.getString("notificationTonePref", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                    if (!path.equals("no-notification-tone")) {
                        uri = Uri.parse(path);
                    }

                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // The two type flags are ORed together, so the picker lists both notification
                    // and alarm sounds.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.weathertone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    try {
                        // Request code 5 is what onActivityResult matches to recognise the
                        // picker's answer.
                        startActivityForResult(intent, 5);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the picker intent, the failure is only logged
                        // and the click still counts as handled.
                        Log.e(TAG, e + " in onCreate(): can not start ringtonePicker");
                    }

                    return true;
                }
            });
        }

        CheckBoxPreference check = ((CheckBoxPreference) getPreferenceScreen().findPreference("warn_vibration"));
        if (check != null) {
            check.setSummary(preferences.getBoolean("warn_vibration", true)
                    ? getString(R.string.preferences_property_status_active)
                    : getString(R.string.preferences_property_status_inactive));
        }

        // Runs after the blocks above and wires or removes the account, premium status and redeem
        // entries.
        showHidePremiumPreferences();

        //unit settings
        mListPreference = (ListPreference) getPreferenceScreen().findPreference("temperaturePref");
        if (mListPreference != null) {
            // The stored unit is a string. Settings.getInteger turns it into a number and
            // Converter turns that into the label shown; when nothing is stored, the resource
            // default is used.
            mListPreference.setSummary(Converter.tempUnit(Settings.getInteger(preferences.getString("temperaturePref", getString(R.string.default_temperature_unit)))));
        }

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("altitudePref");
        if (mListPreference != null) {
            mListPreference.setSummary(Converter.altitudeUnit(Settings.getInteger(preferences.getString("altitudePref", getString(R.string.default_altitude_unit)))));
        }

        // Looked up by a key taken from a string resource. It opens the system section screen
        // using the same small/large display split as the other detail screens.
        customPref = findPreference(getString(R.string.preferences_category_general_system_handling));
        if (customPref != null) {
            customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity main = (MainActivity) getActivity();
                    if (!MainActivity.isLargeDisplay) {
                        main.openFragment(new PreferenceSystemSectionFragment());
                    } else {
                        getActivity().getSupportFragmentManager().popBackStackImmediate(2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        main.openFragment(null, new PreferenceSystemSectionFragment(), true);
                    }
                    return true;
                }
            });
        }

        //remove account and redeem preferences on Amazon and Samsung stores
        if (getPreferenceScreen() != null && (StoreTools.isAmazon() || StoreTools.isSamsung())) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            PreferenceCategory category = (PreferenceCategory) findPreference("premiumnstatus");
            Preference userAccountPref = getPreferenceScreen().findPreference("user_account");
            if (userAccountPref != null) {
                userAccountPref.setEnabled(false);
                if (category != null) {
                    category.removePreference(userAccountPref);
                }
            }
            if (category != null) {
                category.removePreference(preferenceScreen.findPreference("redeem_code"));
            }
        }
    }

    /**
     * Here we receive a notification about a new ringtone disregarding if it is null (none)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ringtone picker's request code 5 with RESULT_OK is handled. A cancelled picker
        // leaves the stored tone and summary unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor ed = pref.edit();

            Preference customPref = findPreference("warn_tone");

            try {
                // A null picked URI means silence was chosen. It is stored as the sentinel string
                // that the click handler recognises, so the next picker opens with no existing
                // tone.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    ed.putString("notificationTonePref", uri.toString());

                    if (customPref != null) {
                        // The title is saved only when the URI resolves to a Ringtone. If it does
                        // not, the new URI is stored but the old name and summary stay.
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        if (ringtone != null) {
                            String name = ringtone.getTitle(getActivity().getApplicationContext());

                            ed.putString("notificationToneNamePref", name);
                            customPref.setSummary(name);
                        }
                    }
                } else {   //mute
                    ed.putString("notificationTonePref", "no-notification-tone");

                    ed.putString("notificationToneNamePref", "");
                    if (customPref != null) {
                        customPref.setSummary("");
                    }
                }

                // A single apply queues the tone URI and its name together.
                ed.apply();
            } catch (NullPointerException e) {
                Log.e(TAG, e + "in onActivityResult(int, int, Intent)");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so summaries are updated live only while the
        // screen is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        //set title to ActionBar
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.title_preferences));
                actionBar.setSubtitle(null);
            }
        }
        // The window background and the transparent list with no dividers are applied again on
        // every resume.
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.solidshape);
        if (getListView() != null) {
            getListView().setBackgroundColor(Color.TRANSPARENT);
            getListView().setCacheColorHint(Color.TRANSPARENT);
            getListView().setDividerHeight(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings settings = Settings.getInstance();

        Log.v(TAG, "onPause()");

        // Unregistered before the units are reloaded. Writes made after this point no longer
        // update the summaries.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        //init Settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
									/*init units*/
        settings.load(Settings.getInteger(preferences.getString("temperaturePref", getString(R.string.default_temperature_unit))),
                Settings.getInteger(preferences.getString("windPref", getString(R.string.default_wind_unit))),
                Settings.getInteger(preferences.getString("pressurePref", getString(R.string.default_pressure_unit))),
                Settings.getInteger(preferences.getString("precipitationPref", getString(R.string.default_precipitation_unit))));
        settings.loadAltitudeUnit(Settings.getInteger(preferences.getString("altitudePref", getString(R.string.default_altitude_unit))));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks the application to back up data once the view is gone, after any preference edits
        // made on this screen.
        AlertsProApplication.requestBackup();
    }

    //workaround to hide premium settings on platforms not supported by buy-functionality
    void showHidePremiumPreferences() {
        Log.v(TAG, "showHidePremiumPreferences");

        // When premium can be bought, the account, premium status and redeem entries get click
        // handlers. Otherwise the whole premiumnstatus category is removed from the screen.
        if (isAllowedToBuyPremium()) {
            //init preference user_account
            Preference customPref = findPreference("user_account");
            if (customPref != null) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Analytics is sent only while attached. The navigation below still calls
                        // getActivity without a check.
                        if (getActivity() != null) {
                            AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                    AnalyticsHelper.TrackerName.APP_TRACKER,
                                    "settings",
                                    "Login with account");
                        }

                        MainActivity main = (MainActivity) getActivity();
                        if (!MainActivity.isLargeDisplay) {
                            main.openFragment(LoginFragment.getInstance());
                        } else {
                            getActivity().getSupportFragmentManager().popBackStackImmediate(2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            main.openFragment(null, LoginFragment.getInstance(), true);
                        }
                        return true;
                    }
                });
            }

            customPref = findPreference("user_status_premium");
            if (customPref != null) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() != null) {
                            // Skipped when the fragment is detached; the click is still reported
                            // as handled.
                            StoreTools.startPremiumStateActivity(getActivity());
                        }
                        return true;
                    }
                });
            }

            customPref = findPreference("redeem_code");
            if (customPref != null) {
                customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivity main = (MainActivity) getActivity();
                        if (!MainActivity.isLargeDisplay) {
                            main.openFragment(RedeemFragment.getInstance());

                        } else {
                            getActivity().getSupportFragmentManager().popBackStackImmediate(2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            main.openFragment(null, RedeemFragment.getInstance(), true);
                        }
                        return true;
                    }
                });
            }
        } else {
            //hide all preferences regarding premium functionality
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            PreferenceCategory category = (PreferenceCategory) findPreference("premiumnstatus");
            if (preferenceScreen != null && category != null) {
                preferenceScreen.removePreference(category);
            }
        }
    }

    /**
     * Returns the stored app-info push flag. A null context, or no store, yields true, the same
     * default used when the key is unset.
     */
    public static boolean appinfoPushEnabled(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                result = pref.getBoolean("prefs.appinfo.push.enabled", true);
            }
        }
        return result;
    }

    public static boolean swrPushEnabled(Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                return pref.getBoolean("prefs_showswr_push", true);
            }
        }
        // Like every other reader of this key, true when nothing is stored.
        return true;
    }

    /**
     * Returns true once the write has been queued with apply and false when there is no context,
     * store or editor. Because apply is asynchronous, true does not mean the value is already on
     * disk.
     */
    public static boolean setSwrPushEnabled(Context context, boolean value) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("prefs_showswr_push", value);
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the same flag that onCreate checks before removing the severe weather category. An
     * unset value counts as available.
     */
    public static boolean swrAvailableForRegion(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                result = pref.getBoolean("prefs_swr_available_for_current_region", true);
            }
        }
        return result;
    }

    /**
     * An unset key or a null context both yield true, so automatic location counts as wanted until
     * it is explicitly turned off.
     */
    public static boolean wantAutoLocation(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                result = pref.getBoolean("wantautolocation", true);
            }
        }
        return result;
    }

    /**
     * Used by the permission callbacks to store the outcome. It returns true only when the write
     * was queued.
     */
    public static boolean setWantAutoLocation(Context context, boolean value) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("wantautolocation", value);
                    editor.apply();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False only for the Google store below API 16. For example, Google on API 15 gives false,
     * Google on API 16 gives true, and any other store gives true at any level.
     */
    public static boolean isAllowedToBuyPremium() {
        return !StoreTools.isGoogle() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Called for every key in the default store while registered. Keys not listed here are
        // ignored.
        switch (key) {
            case "temperaturePref":
                mListPreference = (ListPreference) getPreferenceScreen().findPreference("temperaturePref");
                // Rebuilds the unit label the same way onCreate does, reading the new value from
                // the store that fired the change.
                mListPreference.setSummary(Converter.tempUnit(Settings.getInteger(sharedPreferences.getString("temperaturePref", getString(R.string.default_temperature_unit)))));
                break;
            case "altitudePref":
                mListPreference = (ListPreference) getPreferenceScreen().findPreference("altitudePref");
                mListPreference.setSummary(Converter.altitudeUnit(Settings.getInteger(sharedPreferences.getString("altitudePref", getString(R.string.default_altitude_unit)))));
                break;
            case "warn_vibration":
                CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen().findPreference("warn_vibration");
                if (check != null) {
                    check.setSummary(sharedPreferences.getBoolean("warn_vibration", true)
                            ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                }
                break;
            // Resyncs the summary and check state; this is also what re-checks the box after the
            // non-premium click handler forces the value back to true.
            case "prefs_showswr":
                CheckBoxPreference cpref = (CheckBoxPreference) findPreference("prefs_showswr");
                if (cpref != null) {
                    boolean isEnabled = sharedPreferences.getBoolean("prefs_showswr", true);
                    cpref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                    cpref.setChecked(isEnabled);

                    //disable push if severe weather report is disabled
                    CheckBoxPreference pushPref = (CheckBoxPreference) findPreference("prefs_showswr_push");
                    // For premium users the push toggle mirrors the report: checked, enabled and
                    // stored equal to isEnabled. Turning the report off therefore stores push as
                    // false and greys it out. That write fires this listener again for
                    // prefs_showswr_push, which refreshes its summary.
                    if (pushPref != null && Settings.getInstance().isPremium()) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                            pushPref.setChecked(isEnabled);
                            pushPref.setEnabled(isEnabled);
                            editor.putBoolean("prefs_showswr_push", isEnabled);
                            editor.apply();
                        }
                    }
                }
                break;
            case "prefs.appinfo.push.enabled":
                Preference appinfoPref = getPreferenceScreen().findPreference("prefs.appinfo.push.enabled");
                if (appinfoPref != null) {
                    // Reads through the static helper rather than the passed store; both point at
                    // the default preferences.
                    boolean isEnabled = appinfoPushEnabled(getActivity().getApplicationContext());
                    appinfoPref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                    AnalyticsHelper.sendAnalyticEvent("settings",
                            "AppInfo Push",
                            isEnabled ? "enabled" : "disabled");
                }
                break;
            case "prefs_showswr_push":
                cpref = (CheckBoxPreference) findPreference("prefs_showswr_push");
                if (cpref != null) {
                    boolean isEnabled = sharedPreferences.getBoolean("prefs_showswr_push", true);
                    cpref.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                    cpref.setChecked(isEnabled);
                }
                break;
            case "wantautolocation":
                check = (CheckBoxPreference) getPreferenceScreen().findPreference("wantautolocation");
                if (check != null) {
                    boolean isEnabled = sharedPreferences.getBoolean("wantautolocation", true);
                    // When automatic location is switched on in an AlertsProActivity without
                    // coarse location granted, a request with code 87 is started. The break then
                    // skips the summary, favourites reset and analytics, and the permission
                    // callbacks do that work instead.
                    if (isEnabled) {
                        if (getActivity() instanceof AlertsProActivity) {
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                                AlertsProActivity alertsProActivity = (AlertsProActivity) getActivity();
                                alertsProActivity.permissionRequest(NEEDED_PERMISSIONS_AUTOLOCATION,
                                        87,
                                        String.format(Locale.getDefault(),
                                                getString(R.string.permission_denial_alert_body),
                                                getString(R.string.app_name)),
                                        this);
                                break;
                            }
                        }
                    }
                    // Reached when turning the option off, when permission is already granted, or
                    // when the host is not an AlertsProActivity. Favourites are reset so they
                    // reflect the new location mode.
                    check.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                    Settings settings = Settings.getInstance();
                    if (settings != null) {
                        settings.resetFavorites();
                    }
                    AnalyticsHelper.sendAnalyticEvent("settings",
                            isEnabled ? "Enable Autolocation" : "Disable Autolocation");
                }
                break;
        }
    }

    @Override
    public void permissionDenied(int requestId) {
        // For request 87, the option is stored as off and the checkbox and summary are updated
        // directly, since the store write alone does not uncheck the box. Favourites are then
        // reset. Other request ids are ignored.
        switch (requestId) {
            case 87:
                setWantAutoLocation(getActivity().getApplicationContext(), false);
                CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen().findPreference("wantautolocation");
                if (check != null) {
                    check.setChecked(false);
                    check.setSummary(getString(R.string.preferences_property_status_inactive));
                }
                Settings settings = Settings.getInstance();
                if (settings != null) {
                    settings.resetFavorites();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean permissionsResult(int requestId, String permission[], int[] grantResults) {
        boolean result = false;
        switch (requestId) {
            case 87:
                // The grant is checked against the same permission list that was requested, and
                // the outcome is stored as the new option value.
                if (PermissionRequestHelper.evaluateResult(permission, grantResults,
                        NEEDED_PERMISSIONS_AUTOLOCATION)) {
                    setWantAutoLocation(getActivity().getApplicationContext(), true);
                } else {
                    setWantAutoLocation(getActivity().getApplicationContext(), false);
                }
                //update summary and reload values
                CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen().findPreference("wantautolocation");
                if (check != null) {
                    // Reads the value back from the store, so the checkbox shows exactly what was
                    // written. For example, a denied grant shows as unchecked and inactive.
                    boolean isEnabled = wantAutoLocation(getContext());
                    check.setChecked(isEnabled);
                    check.setSummary(isEnabled ? getString(R.string.preferences_property_status_active)
                            : getString(R.string.preferences_property_status_inactive));
                }
                Settings settings = Settings.getInstance();
                if (settings != null) {
                    settings.resetFavorites();
                }
                // Returns true only for request 87, meaning the result was handled here; any other
                // id returns false.
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void permissionsRequestAborted(int requestId) {
        switch (requestId) {
            case 87:
                // An aborted request is treated exactly like a denial, so the option ends up
                // stored as off.
                permissionDenied(requestId);
                break;
            default:
                break;
        }
    }
}
