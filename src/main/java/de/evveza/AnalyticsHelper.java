/*
 * Routes app analytics to Google Analytics, Adjust and Facebook through one static facade.
 * Constructing an instance starts the background advertising-id lookup and initializes Adjust and
 * Facebook, filling static state that the static send methods read later. Activities call the
 * start, resume, pause and stop methods from their own lifecycle. The start method reports the
 * activity, a screen view and an "opened_page" event through a cached Google Analytics tracker.
 * The lifecycle methods and the Google and Facebook sends first check a preference that lets the
 * user turn analytics off, while the Adjust event methods add the advertising id as a partner
 * parameter once it has arrived.
 */
package de.evveza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import de.evveza.tools.StoreTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    public enum TrackerName {
        APP_TRACKER, 			// Tracker used only in this app.
        ECOMMERCE_TRACKER, 		// Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Set only by initFacebook, on API level ICE_CREAM_SANDWICH_MR1 or higher; the pause and
     * resume methods read it before touching the Facebook app-activation calls.
     */
    static boolean sFacebookEnabled = false;
    private static boolean batchInitiated = false;
    
    // Adjust
    private static String sAdvertisingId = null;
    
    // Facebook
    static AppEventsLogger sFacebookLogger;
    
    // Diese Map enthält unsere Tracker-Objekte, die Anbieter-Daten von Google Analytics.
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * The three inits fill static fields. The advertising id comes from an AsyncTask, so Adjust
     * events sent right after construction may still go out without the gps_adid parameter.
     */
    public AnalyticsHelper() {
        initAdvertisingId();
        initAdjust();
        initFacebook();
    }
    

        //Thread-safe-Ansatz zum Abrufen des Tracking-Objekts, das Anbieter-spezifisch ist.
    synchronized public static Tracker getTracker(Context context, TrackerName trackerId) {

        // Stays null when context is null, and in that case no tracker is created. Otherwise the
        // tracker is built once per TrackerName and reused. APP_TRACKER uses the property id from
        // StoreTools with advertising-id collection on, and the other name uses the global_tracker
        // XML resource.
        Tracker t = null;

        if (context != null) {
            // Erstellt es einmal für das Produkt-Tracker und einmal für Ecommerce-Tracker.
            if (!mTrackers.containsKey(trackerId)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                Tracker tracker;
                if (trackerId == TrackerName.APP_TRACKER) {
                    tracker = analytics.newTracker(StoreTools.getAnalyticPropertyID());
                    tracker.enableAdvertisingIdCollection(true);
                } else {
                    tracker = analytics.newTracker(R.xml.global_tracker);
                }
                mTrackers.put(trackerId, tracker);
            }
            t = mTrackers.get(trackerId);
        }

        return t;
    }
    

    

    /**
     * A missing preference counts as enabled, so this returns false. If the resource string for
     * the key cannot be found, the error is logged and analytics stays enabled as well.
     */
    protected static boolean isAnalyticsDisabled(Context context) {
        boolean isDisabled = false;
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            if (settings != null) {
                try {
                    isDisabled = settings.getBoolean(context.getString(R.string.unableAnalytics), false);
                } catch (Resources.NotFoundException e) {
                    Log.e(AnalyticsHelper.class.getSimpleName(), "ERROR in isAnalyticsDisabled(Context)", e);
                }
            }
        }
        return isDisabled;
    }
    
    /**
     * The event action drops every "Activity" in the simple class name. For example,
     * "SettingsActivity" becomes "Settings", and "ActivityLogActivity" becomes "Log".
     */
    public static boolean sendAnalyticActivityStartEvent(Activity activity) {
        boolean isSuccess = false;
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            
            GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStart(activity);
            
            
            Log.v(AnalyticsHelper.class.getSimpleName(), "StartActivityEvent: "+activity.getLocalClassName());
            sendScreen(activity.getClass().getSimpleName());
            sendAnalyticEvent("opened_page", activity.getClass().getSimpleName().replace("Activity", ""));
            
            isSuccess = true;
        }

        return isSuccess;
    }
    
    /**
     * Adjust.onPause runs for any activity. The Facebook deactivation runs only for MainActivity,
     * so Facebook counts an app session per main screen rather than per activity. The result is
     * true whenever the activity is non-null and analytics is enabled.
     */
    public static boolean sendAnalyticActivityPauseEvent(Activity activity) {
        boolean isSuccess = false;
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            // Facebook
            if ((activity instanceof MainActivity) && sFacebookEnabled) {
            	AppEventsLogger.deactivateApp(AlertsProApplication.getAppContext());
            }

            // Adjust
            Adjust.onPause();
            
            isSuccess = true;
        }

        return isSuccess;
    }
    
    /**
     * Mirrors the pause method. Facebook activation runs only for MainActivity when Facebook is
     * initialized, and Adjust.onResume runs for any activity that passes the opt-out check.
     */
    public static boolean sendAnalyticActivityResumeEvent(Activity activity) {
        boolean isSuccess = false;
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
            // Facebook
            if ((activity instanceof MainActivity) && sFacebookEnabled) {
            	AppEventsLogger.activateApp(AlertsProApplication.getAppContext());
            }

            // Adjust
            Adjust.onResume();
            
            isSuccess = true;
        }

        return isSuccess;
    }
    
        //Sends an activity-stop event to the global tracker. This event should be sent when an activity stops.
    public static boolean sendAnalyticActivityStopEvent(Activity activity) {
    	// Pairs with reportActivityStart in the start method, which lets Google Analytics measure
    	// how long the activity was in view.
    	boolean isSuccess = false;
        if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
        	GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStop(activity);
        	Log.v(AnalyticsHelper.class.getSimpleName(), "StopActivityEvent: "+activity.getLocalClassName());
        	isSuccess = true;
        }
        return isSuccess;
    }

        //Sammelt grundlegende Informationen über die Interaktion des Benutzers mit der Anwendung.
        //Google Analytics
    public static boolean sendAnalyticEvent(String category, String action) {
        // These overloads all end in the five-argument version. The short ones use the application
        // context and APP_TRACKER, and they pass a null label when none is given.
        return sendAnalyticEvent(AlertsProApplication.getAppContext(), TrackerName.APP_TRACKER, category, action, null/*label*/);
    }
    
        //Google Analytics
    public static boolean sendAnalyticEvent(String category, String action, String label) {
        return sendAnalyticEvent(AlertsProApplication.getAppContext(), TrackerName.APP_TRACKER, category, action, label);
    }
    
        //Google Analytics
    public static boolean sendAnalyticEvent(Context context, TrackerName trackerName, String category, String action) {
        return sendAnalyticEvent(context, trackerName, category, action, null/*label*/);
    }
    
        //Google Analytics
    public static boolean sendAnalyticEvent(Context context, TrackerName trackerName, String category, String action, String label) {
        boolean isSend = false;
        // Category and action must be non-null, but the label may be null and is then left out of
        // the log line. If any check fails or no tracker exists, the method returns false and logs
        // "event not send".
        if (context != null && !isAnalyticsDisabled(context) && trackerName!=null && category!=null && action!=null) {
            isSend = sendAnalyticEvent(context, trackerName, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            if (isSend)
                Log.v(AnalyticsHelper.class.getSimpleName(), "Send GoogleAnalytics Event -> Category: " + category + " - Action: " + action + (label != null ? " - Label: " + label : ""));
        }
        if (!isSend) {
            Log.v(AnalyticsHelper.class.getSimpleName(), "event not send");
        }

        return isSend;
    }
    
        //Google Analytics
    public static boolean sendAnalyticEvent(Context context, TrackerName trackerName, Map<String, String> params) {
        boolean isSend = false;
        // Sends a prebuilt hit map unchanged. The result is false when getTracker yields no
        // tracker, for example when the context is null.
        if (context != null && !isAnalyticsDisabled(context) && trackerName!=null && params!=null) {
            Tracker tracker = getTracker(context, trackerName);
            if (tracker != null) {
                tracker.send(params);
                isSend = true;
            }
        }
        return isSend;
    }

    
    /**
     * Sends an Adjust event with the given token.
     * @param token Token that will be send to represent a specific event
     * @return true if event is successfully added to be sent
     */
    public static boolean sendAdjustEvent(String token) {
    	// Tracks the event whatever the analytics preference is, and it returns true in every
    	// case. The gps_adid partner parameter is attached only after the background lookup has
    	// stored an id.
    	AdjustEvent event = new AdjustEvent(token);
    	if (sAdvertisingId != null) {
    		event.addPartnerParameter("gps_adid", sAdvertisingId);
    	}
    	Adjust.trackEvent(event);
        return true;
    }

    /**
     * Sends an Adjust event to track a purchase of our premium bundle with the actual revenue for that purchase.
     * @param revenue Amount of spent money for the premium app bundle.
     * @param currency Currency code of the given revenue (i.e. "EUR" or "USD")
     */
    public static boolean sendAdjustPurchasePremiumEvent(double revenue, String currency) {
        boolean isSuccess = false;
        if (currency != null) {
            // The fixed token names the premium purchase event in Adjust. A null currency sends
            // nothing and returns false. The log line joins revenue and currency with no space, so
            // 2.99 and "EUR" appear as "2.99EUR".
            AdjustEvent event = new AdjustEvent("9y3tru");
            event.setRevenue(revenue, currency);
        	if (sAdvertisingId != null) {
        		event.addPartnerParameter("gps_adid", sAdvertisingId);
        	}
        	Adjust.trackEvent(event);
            Log.v(AnalyticsHelper.class.getSimpleName(), "Send Adjust Event -> Purchase Premium " + Double.toString(revenue)+ currency);
            isSuccess = true;
        }
        return isSuccess;
    }
    
        //Sammelt Informationen über die an der Anwendung UI-Elemente. Google Analytics

    private static boolean sendScreen(String name) {
        // The screen name is set on the shared APP_TRACKER, so later hits from that tracker carry
        // it until another screen replaces it.
        if (AlertsProApplication.getAppContext() != null) {
            Tracker tracker = getTracker(AlertsProApplication.getAppContext(), TrackerName.APP_TRACKER);
            if (tracker != null) {
                tracker.setScreenName(name);
                tracker.send(new HitBuilders.AppViewBuilder().build());
                return true;
            }
        }
        return false;
    }
    

    
    //Initialisiert das Adjust SDK
    private static void initAdjust () {
        // Adjust is created with the application context in the production environment and with
        // verbose SDK logging.
        String env = AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(AlertsProApplication.getAppContext(), "YOUR_ADJUST_APP_TOKEN", env);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
    }
    
    //Initialisiert einen AsyncTask, um die Werbe-ID vom Gerät abzufragen
    private void initAdvertisingId () {
        // The advertising id lookup runs off the main thread. Its result reaches the other methods
        // only through the static sAdvertisingId field, not through the task's return value.
        AsyncTask<Void, Void, String> adIdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // Get adid from Google Play Services
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AlertsProApplication.getAppContext());
                } catch (GooglePlayServicesNotAvailableException|GooglePlayServicesRepairableException|IOException e) {
                    e.printStackTrace();
                }
                // Werbe-ID übernehmen, falls vorhanden
                if (adInfo != null) {
                    try {
                        // A NullPointerException while reading the id resets the field to null.
                        // Adjust events then go out without the partner parameter.
                        sAdvertisingId = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        sAdvertisingId = null;
                    }
                }

                return sAdvertisingId;
            }
        };
        adIdTask.execute();
    }

    /**
     * Does nothing if Facebook was never initialized, for example on older API levels, or if the
     * user turned analytics off.
     */
    public static void logFacebookCustomEvent (String eventName) {
        if (sFacebookLogger != null && !isAnalyticsDisabled(AlertsProApplication.getAppContext())) {
            sFacebookLogger.logEvent(eventName);
        }
    }

    public static void logFacebookTutorialEvent (boolean tutorialSkipped) {
        if (sFacebookLogger != null && !isAnalyticsDisabled(AlertsProApplication.getAppContext())) {
            Bundle params = new Bundle();
            // The success parameter is inverted from the argument: a skipped tutorial is logged as
            // "0" and a finished one as "1".
            params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, tutorialSkipped? "0" : "1");
            sFacebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
        }
    }

    public static void logFacebookPurchaseEvent (String contentid) {
        if (sFacebookLogger != null && !isAnalyticsDisabled(AlertsProApplication.getAppContext())) {
            Bundle params = new Bundle();
            // The content id is passed through as given, even when it is null.
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentid);
            sFacebookLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, params);
        }
    }

    private static void initFacebook () {
        // Below this API level, sFacebookLogger stays null and sFacebookEnabled stays false, so
        // every Facebook call in this class becomes a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            FacebookSdk.sdkInitialize(AlertsProApplication.getAppContext());
            sFacebookLogger = AppEventsLogger.newLogger(AlertsProApplication.getAppContext());
            sFacebookEnabled = true;
        }
    }
}
