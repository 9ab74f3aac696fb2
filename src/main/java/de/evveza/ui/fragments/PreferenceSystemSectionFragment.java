/*
 * Presents the system settings screen, loaded from an XML preference resource, and keeps the
 * analytics checkbox summary in step with the stored boolean. The fragment listens for
 * shared-preference changes only between onResume and onPause. When the analytics key changes,
 * onSharedPreferenceChanged rewrites the summary, sends an analytics event, switches Adjust on or
 * off, starts Crashlytics through Fabric in the unchecked branch, and then shows a restart notice
 * through showInfoDialog. The permission callbacks from the base class do nothing here.
 */
package de.evveza.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mg.alertspro.R;

import de.evveza.AlertsProApplication;
import de.evveza.AnalyticsHelper;

import io.fabric.sdk.android.Fabric;

/**
 * The fragment is its own change listener, so the same instance is passed to both register and
 * unregister and the pair stays matched.
 */
public class PreferenceSystemSectionFragment
        extends PreferenceFragmentSupport
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_system_preferences);

        // With a default of false, the summary shows the off text until a value for the key has
        // been stored.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        // findPreference returns null if the loaded XML has no preference with this key, so the
        // summary is set only when the checkbox exists.
        CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pref_option_send_analytics));
        if (check != null)
        {
            check.setSummary(
                    (sharedPrefs.getBoolean(getString(R.string.pref_option_send_analytics), false)
                            ? getString(R.string.summary_analytics_on)
                            : getString(R.string.summary_analytics_off)));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and removing the listener in onPause means change callbacks arrive only
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The window background is set on every resume, and the list is made transparent so this
        // drawable shows through behind the rows.
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.solidshape);
        // The list view can be absent if the fragment's view has not been created, so the styling
        // is skipped in that case.
        if (getListView() != null)
        {
            getListView().setBackgroundColor(Color.TRANSPARENT);
            getListView().setCacheColorHint(Color.TRANSPARENT);
            getListView().setDivider(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.grayshape));
            // With a height of zero, the divider drawable set just above takes no space between
            // rows.
            getListView().setDividerHeight(0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes to every other key are ignored, so only the analytics option triggers summary
        // updates, SDK switching and the dialog.
        if (key.equals(getString(R.string.pref_option_send_analytics)))
        {

            CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pref_option_send_analytics));
            if (check != null)
            {
                if (sharedPreferences.getBoolean(getString(R.string.pref_option_send_analytics), false))
                {
                    check.setSummary(getString(R.string.summary_analytics_on));

                    // getActivity returns null once the fragment is detached, and the tracker is
                    // fetched only when Play services are available.
                    if (getActivity() != null && AlertsProApplication.isGooglePlayServiceAvailable())
                    {
                        Tracker tracker = AnalyticsHelper.getTracker(getActivity().getApplicationContext(),
                                                                     AnalyticsHelper.TrackerName.APP_TRACKER);
                        if (tracker != null)
                        {
                            // Build and send an Event.
                            tracker.send(new HitBuilders.EventBuilder()
                                                 .setCategory("settings")
                                                 .setAction("Switch Analytics off")
                                                 .setLabel(null)
                                                 .build());
                        }
                    }
                    // Switch off Adjust analytics
                    Adjust.setEnabled(false);

                }
                else
                {
                    check.setSummary(getString(R.string.summary_analytics_off));
                    if (getActivity() != null)
                    {
                        AnalyticsHelper.sendAnalyticEvent(getActivity().getApplicationContext(),
                                                          AnalyticsHelper.TrackerName.APP_TRACKER,
                                                          "settings",
                                                          "Switch Analytics on");
                    }

                    // This is a second null check of the activity, so Fabric and Adjust are
                    // touched only while an activity is attached.
                    if (getActivity() != null)
                    {
                        Fabric.with(getActivity().getApplicationContext(), new Crashlytics());
                        // Switch on Adjust analytics
                        Adjust.setEnabled(true);
                    }
                }
            }
            // The restart notice is shown for either value of the key, even when the checkbox was
            // not found.
            showInfoDialog(getActivity(), getString(R.string.txt_restart_app));
        }
    }

    /**
     * None of the three permission callbacks has any work to do on this screen, and
     * permissionsResult always answers false.
     */
    @Override
    public void permissionsRequestAborted(int requestCode)
    {

    }

    @Override
    public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        return false;
    }

    @Override
    public void permissionDenied(int requestCode)
    {
    }

    /**
     * The dialog has a single OK button whose listener is empty, so tapping it only dismisses the
     * dialog. The context is also used to resolve the platform's OK label.
     */
    private static void showInfoDialog(Context c, String txt)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setMessage(txt);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              c.getString(android.R.string.ok),
                              new DialogInterface.OnClickListener()
                              {
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                  }
                              });
        alertDialog.show();
    }
}
