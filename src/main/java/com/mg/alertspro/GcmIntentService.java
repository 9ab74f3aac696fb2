/*
 * Handles push messages delivered through Google Cloud Messaging and turns them into a single
 * system notification. onHandleIntent reads the message extras and routes a "warntext" command to
 * a severe weather report (SWR); any other message goes to prepareMessage, which matches it
 * against the stored favourite locations, and then to processMessage, which filters it by that
 * location's push settings. sendAlertsMessage merges the result into a list of shown entries, kept
 * in a static list and persisted in shared preferences, posts one notification under a fixed id,
 * and schedules a widget refresh. On Android O and above the service ends by entering the
 * foreground; below O it releases the receiver's wake lock.
 */
package com.mg.alertspro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertProcessor;
import de.evveza.AlertsProApplication;
import de.evveza.AndroidFavoriteStorage;
import de.evveza.Log;
import de.evveza.Warning;
import de.evveza.model.AlertsProLocation;
import de.evveza.tools.StoreTools;
import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.PushSettingsFragment;
import de.evveza.widget.WidgetConfigurationActivity;
import de.evveza.widget.WidgetProvider;
import de.evveza.widget.WidgetService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";
    // List of active notifications, each entry is {message text, area id or "SWR"}
    private static final ArrayList<String[]> notificationList = new ArrayList<String[]>();
    /**
     * Assigned only in the data-message branch of onHandleIntent, before either sendAlertsMessage
     * call, so sendAlertsMessage can rely on it being set.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread; onHandleIntent
        // runs on that thread, one intent at a time.
        super("GcmIntentService");
    }

    /**
     * decode base 64 String
     *
     * @param bodyB64 base 64 encoded text
     * @return decoded string, or the input if it cannot be decoded
     */
    private String decodeBase64(final String bodyB64) {
        // The bytes are read as UTF-8 after decoding, so multi-byte characters in the title or
        // subtitle survive the round trip.
        try {
            byte[] bodyB = Base64.decode(bodyB64);
            return new String(bodyB, "UTF-8");
        } catch (Base64DecoderException bde) {
            Log.e(TAG, bde.getMessage());
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, uee.getMessage());
        }
        // Either decoding failure lands here, so the caller gets the undecoded text instead of
        // null and the notification can still show something.
        return bodyB64;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "On Handle Intent");
        // A null intent skips all work, including the foreground and wake-lock handling below.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
                /**
                 * Filter messages based on message type. Since it is likely that GCM
                 * will be extended in the future with new message types, just ignore
                 * any message types you're not interested in, or that you don't
                 * recognize. *
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Set before either branch calls sendAlertsMessage, which posts through this
                    // manager.
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Parameters are taken from the Bundle's string form; every extractParameter
                    // call below searches this text by its key prefix.
                    String msg = extras.toString();

                    String command = AlertProcessor.extractParameter(msg, "command=");
                     Log.v(TAG, "Command received: " + (command != null ? command : "No command in push message!"));
                    // A missing command is treated like any command other than "warntext" and goes
                    // to the alarm path.
                    if (command != null && command.compareTo("warntext") == 0) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The SWR push preference defaults to enabled when the user has never set
                        // it.
                        boolean isEnabled = pref.getBoolean("prefs_showswr_push", true);
                        if (isEnabled) {
                            Log.v(TAG, "send SWR Notification " + msg);
                            // command=warntext&title=XX&subTitle=XX&imageURL=XX
                            // title and subTitle are Base64 encoded
                            String title = AlertProcessor.extractParameter(msg, "title=");
                            title = decodeBase64(title);
                            String subTitle = AlertProcessor.extractParameter(msg, "subTitle=");
                            subTitle = decodeBase64(subTitle);
                            String imageURL = AlertProcessor.extractParameter(msg, "imageURL=");
                            // The SWR date is the time the message arrives, not a value carried in
                            // the payload.
                            sendAlertsMessage(new AlertMessage(title, subTitle, imageURL, new Date()));
                        } else {
                            Log.v(TAG, "DONT send SWR Notification " + msg + ". Disabled by user.");
                        }

                    } else {
                        Log.v(TAG, "send Alarm Notification " + msg);
                        Settings settings = Settings.getInstance();

                        // init settings premium field
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The preference holds epoch milliseconds, and 0 means unset, so the
                        // Settings singleton is changed only when a premium date was saved.
                        long premiumDate = preferences.getLong("premium", 0);
                        if (premiumDate > 0) {
                            Date date = new Date(premiumDate);
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            settings.setPremium(c);
                        }
                        // prepareMessage returns null when no favourite matches; sendAlertsMessage
                        // then posts nothing.
                        sendAlertsMessage(prepareMessage(msg));
                    }
                    Log.v(TAG, "Received: " + msg);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder b = new NotificationCompat.Builder(this);
                b.setSmallIcon(R.drawable.pw_notification);
                b.setChannelId(buildNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)));
                // On O and above the service is put in the foreground with id 1 instead of
                // releasing the wake lock, whatever the message type was.
                startForeground(1, b.build());
            }else {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    AlertMessage prepareMessage(String msg) {
        // See if we have to be interested in this message at all
        Log.v(TAG, "Prepare alert messages");

        // Favourites are loaded on every message, so edits made in the app apply to the next push
        // without restarting the service.
        AndroidFavoriteStorage favloader = new AndroidFavoriteStorage(getApplicationContext());
        Favorites favs = new Favorites();
        // get ID of message
        String searchId = AlertProcessor.extractParameter(msg, "areaID=");
        String areas = AlertProcessor.extractParameter(msg, "areas=");

        // An empty string lets the contains test below run without a null check when the payload
        // has no areas list.
        if (areas == null) {
            areas = "";
        }
        // searching for the corresponding locations and send messages
        boolean hasFavs = favloader.load(favs, false);
        if (hasFavs) {
            for (int at = 0; at < favs.size(); at++) {
                Location loc = favs.get(at);
                // skip entries that are not alert locations
                if (loc != null && loc instanceof AlertsProLocation) {
                    AlertsProLocation alertLocation = (AlertsProLocation) loc;
                    if (Log.isLogging()) {
                        Log.v(TAG, "Compare " + at + "# " + alertLocation.getName() + " / " + alertLocation.getAreaId() + " = " + searchId);
                    }
                    // A location matches on an exact area id or when its id appears as a substring
                    // of the areas text; only the first matching favourite is processed, and later
                    // ones are not checked.
                    if (alertLocation.getAreaId() != null && (alertLocation.getAreaId().equals(searchId) || areas.contains(alertLocation.getAreaId()))) {
                        // we found a matching location!
                        return processMessage(alertLocation, msg);
                    }
                } else {
                    Log.e(TAG, "Different type " + loc);
                }
            }
        }
        Log.v(TAG, "SearchId not found " + searchId);
        // Reached when favourites fail to load, when the list is empty, or when no entry matches.
        return null;
    }

    AlertMessage processMessage(AlertsProLocation alertLocation, String msg) {
        Log.v(TAG, "process alert messages");
        AlertMessage message;
        // check Warning Receiver settings
        if (!PushSettingsFragment.pushOn(getApplicationContext(), alertLocation)) {
            Log.v(TAG, "found but ignored");
            message = new AlertMessage("");
        } else {
            // See if we have some parameters we can use - first type and level
            String type = AlertProcessor.extractParameter(msg, "type=");
            if (type != null) {
                try {
                    // The type is parsed here, so a non-numeric type raises NumberFormatException
                    // and ends in the catch block below.
                    Warning.WarnLevel wantedLevel = PushSettingsFragment.getPushSetting(getApplicationContext(), Warning.getWarnTypeFromInteger(Integer.parseInt(type)), alertLocation);
                    String currentSeverity = AlertProcessor.extractParameter(msg, "level=");
                    if (currentSeverity == null) {
                        // "level=" takes precedence; "severity=" is read only when the payload has
                        // no level parameter.
                        currentSeverity = AlertProcessor.extractParameter(msg, "severity=");
                    }
                    // If neither parameter is present, parseInt receives null and throws
                    // NumberFormatException, so the message becomes null and nothing is posted.
                    Warning.WarnLevel currentLevel = Warning.getWarnLevelForSeverity(Integer.parseInt(currentSeverity));
                    // Example: a wanted level of 3 with a current level of 2 is dropped, and a
                    // current level of 4 is shown. A wanted level whose integer is 1 drops every
                    // message of this type.
                    if ((currentLevel != null && Warning.getWarnLevelAsInteger(currentLevel) < Warning.getWarnLevelAsInteger(wantedLevel)) || Warning.getWarnLevelAsInteger(wantedLevel) == 1) {
                        Log.v(TAG, "Ignored " + wantedLevel + " wantedLevel " + currentLevel);
                        message = new AlertMessage("");
                    } else {
                        // build Text
                        String ret = getString(R.string.warnings) + " " + alertLocation.getName() + ": ";
                        Integer typeInt = Integer.valueOf(type);
                        ret += getString(Warning.getNameIdForWarnType(Warning.getWarnTypeFromInteger(typeInt))) + " ";
                        ret += "(" + getString(Warning.getNameIdForWarnLevel(currentLevel)) + ")";
                        // The raw payload is kept so that sendAlertsMessage can refuse to show
                        // text identical to it.
                        message = new AlertMessage(ret, Warning.getWarnLevelAsInteger(currentLevel), typeInt, alertLocation.getId(),
                                alertLocation.getAreaId(), msg);
                    }
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "NumberFormatException " + nfe.getMessage());
                    message = null;
                }
            } else {
                Log.v(TAG, "Missing type=");
                Log.v(TAG, "found and processed " + msg);
                // With no type, the raw payload becomes the text, raw stays null and level, type
                // and lid stay -1. The colour falls back to level 1 and the widget update is
                // skipped. The area id still tags its entry in the list.
                message = new AlertMessage(msg);
                message.areaId = alertLocation.getAreaId();
            }
        }
        return message;
    }

    // Put the alert message in a notification and post it.
    private void sendAlertsMessage(AlertMessage alertMessage) {
        Log.v(TAG, "Sending alert messages");

        // Here the SWR preference and regional availability are checked again, at send time, so an
        // SWR is dropped even after it passed the check in onHandleIntent.
        if (alertMessage != null &&
                alertMessage.isSWR &&
                (!PreferenceFragment.swrPushEnabled(getApplicationContext()) ||
                        !PreferenceFragment.swrAvailableForRegion(getApplicationContext()))) {
            Log.v(TAG, "ignore incoming SevereWeatherReport because user disable push notification");
            return;
        }

        String toShow;
        // A non-null message with no usable text falls back to the generic warn-service string. A
        // null message also gets this string, but the check below posts nothing for it.
        if (alertMessage == null || (!alertMessage.isSWR && alertMessage.text == null) || (alertMessage.isSWR && alertMessage.swr_imageurl == null && alertMessage.swr_title == null && alertMessage.swr_subtitle == null)) {
            toShow = getString(R.string.message_from_warnservice);
        } else {
            if (alertMessage.isSWR) {
                toShow = alertMessage.swr_subtitle;
            } else {
                toShow = alertMessage.text;
            }
        }
        // Posts only for a non-null message with non-empty text that differs from the raw payload.
        // Empty text comes from ignored or filtered messages.
        if (toShow != null && alertMessage != null && !toShow.equalsIgnoreCase(alertMessage.raw) && !toShow.equalsIgnoreCase("")) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

            // The channel is attached only when the app also targets O or higher; on O and later
            // the channel settings govern sound, vibration and lights.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AlertsProApplication.isTargetingAndroid_O_orHigher()) {
                mBuilder.setChannelId(buildNotificationChannel(mNotificationManager));
            }
            // The generic fallback text gets no vibration or lights; real warnings get both.
            if (!toShow.equals(getString(R.string.message_from_warnservice))) {
                int timeMS = 1000;
                // Five 1000 ms values: wait 1 s, then alternate 1 s on and 1 s off.
                // setNotificationSoundAndVibration later replaces this pattern when it runs.
                mBuilder.setVibrate(new long[]{timeMS, timeMS,timeMS, timeMS, timeMS});
                // The light blinks 1 s on and 1 s off in the colour for the message level; level
                // -1, which SWR and untyped messages carry, falls back to the level 1 colour.
                mBuilder.setLights(getWarnColor(alertMessage.level), timeMS, timeMS);
            }

            mBuilder.setSmallIcon(R.drawable.pw_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(toShow))
                    .setAutoCancel(true)
                    .setContentText(toShow);
            // Dismissing the notification sends a broadcast to GcmBroadcastReceiver with the
            // clear-list action.
            mBuilder.setDeleteIntent(this.getDeleteIntent());

            // restore current list
            restoreNotifications();
            // update the notification list, skipping duplicates;
            // a new SWR replaces the previous one
            boolean isAlreadyShown = false;
            // Only the first SWR entry is removed, and the new one is appended later, so the list
            // holds at most one SWR when each SWR goes through this path.
            if (alertMessage.isSWR) {
                for (int i = 0; i < notificationList.size(); i++) {
                    if (notificationList.get(i)[1].equalsIgnoreCase("SWR")) {
                        notificationList.remove(i);
                        break;
                    }
                }
            } else {
                // Duplicate detection compares the shown text exactly, so the same warning for the
                // same location is neither added again nor re-notified.
                for (String[] ss : notificationList) {
                    if (ss[0].equals(toShow)) {
                        isAlreadyShown = true;
                    }
                }
            }
            // add entry
            if (!isAlreadyShown) {
                // tag the entry with its area, or "SWR" for a severe weather report
                if (alertMessage.isSWR) {
                    notificationList.add(new String[]{toShow, "SWR"});
                } else {
                    notificationList.add(new String[]{toShow, alertMessage.areaId});
                }
            }
            // store the updated list
            storeNotifications();

            // Set the number of events posted
            mBuilder.setNumber(notificationList.size());
            // With a single entry the BigTextStyle set earlier stays; from two entries on, the
            // inbox style replaces it.
            if (notificationList.size() > 1) {
                // More than one event, so show all of them
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(getString(R.string.app_name));
                inboxStyle.setSummaryText(getString(R.string.more_warns));
                // Entries are appended at the end, so walking backwards lists the newest first.
                for (int i = notificationList.size() - 1; i >= 0; i--) {
                    inboxStyle.addLine(notificationList.get(i)[0]);
                }
                mBuilder.setStyle(inboxStyle);
            }
            // SINGLE_TOP delivers the intent to an existing top instance of the main activity
            // rather than stacking a new one.
            Intent main = new Intent(getApplicationContext(), StoreTools.getMainActivity());
            main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (alertMessage.isSWR) {
                main.setAction("com.mg.alertspro.swr_action");
                main.putExtra("TITLE", alertMessage.swr_title);
                main.putExtra("SUBTITLE", alertMessage.swr_subtitle);
                main.putExtra("IMAGEURL", alertMessage.swr_imageurl);
                // The date travels as epoch milliseconds.
                main.putExtra("DTG", alertMessage.swr_dtg.getTime());
            } else {
                // Example: entries tagged "12", "SWR" and "34" produce "12,34,", with a trailing
                // comma, so the app receives the areas of every listed warning.
                String areaIds = "";
                for (String[] notification : notificationList) {
                    if (!notification[1].equalsIgnoreCase("SWR")) {
                        areaIds += notification[1] + ",";
                    }
                }
                main.putExtra("de.evveza.alert.message", areaIds);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse the same
            // PendingIntent with fresh extras; FLAG_ONE_SHOT makes it usable once.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, main,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);

            // Add Wearable support: add background img. with color to show alarm level
            if (alertMessage != null && !alertMessage.isSWR) {
                // update the widget after a random delay, on the main thread: this service's
                // own thread ends when the service finishes
                Handler handler = new Handler(Looper.getMainLooper());
                // The location id is copied into a final local so the Runnable can capture it. The
                // delay is 10 to 119 whole seconds from getRandomInt.
                final int lid = alertMessage.lid;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateWidget(lid);
                    }
                },getRandomInt(10, 120) * 1000);

                // The wearable background is the warning-type icon drawn over a square filled with
                // the colour of the warning level.
                Drawable drawable = getResources().getDrawable(Warning.getWarnIconIdForWarnType(Warning.getWarnTypeFromInteger(alertMessage.type)));
                Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(getResources().getColor(Warning.getWarnColorID(Warning.getWarnLevelForSeverity(alertMessage.level))));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);
                // With a 320 px bitmap the margin is 64, so the icon bounds run from 64 to 160
                // (320 - 160) on both axes.
                int margin = Math.round(bitmap.getWidth() * 0.2f);
                drawable.setBounds(margin, margin, bitmap.getWidth()-(int)(margin*2.5), bitmap.getHeight()-(int)(margin*2.5));
                drawable.draw(canvas);
                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                                .setBackground(bitmap);
                mBuilder.extend(wearableExtender);
            }
            // A duplicate entry does not re-notify, so the user is not alerted twice for the same
            // text.
            if (!isAlreadyShown) {
                setNotificationSoundAndVibration(getApplicationContext(), mBuilder);
                Log.v(TAG,"Showing final notification");
                Notification finalNotification = mBuilder.build();
                // The fixed id 100 makes each post replace the previous notification; the
                // accumulated list carries the earlier entries.
                mNotificationManager.notify(100, finalNotification);
            }
        }
    }

    /**
     * Applies the user's tone and vibration preferences to a builder, overwriting any sound or
     * vibration set on it before.
     */
    public static void setNotificationSoundAndVibration(final Context context, final NotificationCompat.Builder mBuilder) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // ringtone
        String path = pref.getString("notificationTonePref", "no-value");
        // "no-value" is the preference default, meaning the user never picked a tone;
        // "no-notification-tone" means silence was chosen, and any other value is a tone URI.
        switch (path) {
            case "no-value":
                // set default system notification tone
                try {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                } catch (Exception e) {
                    Log.e(TAG, e + " in sendAlertsMessage(): cannot set default system notification tone");
                }
                break;
            case "no-notification-tone":
                // set no notification tone
                mBuilder.setSound(null);
                break;
            default:
                // set custom notification tone
                try {
                    Uri sound = Uri.parse(path);
                    // The system UI process plays the notification sound, so it is granted read
                    // access to the chosen tone URI.
                    context.grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mBuilder.setSound(sound);
                } catch (Exception e) {
                    Log.e(TAG, e + " in sendAlertsMessage(): cannot set custom notification tone");
                    // add default system notification tone as fallback solution:
                    try {
                        // Fallback order: the chosen tone, then the default notification ringtone
                        // URI, then the DEFAULT_SOUND flag.
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    } catch (Exception e1) {
                        try {
                            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                        } catch (Exception e3) {
                            Log.e(TAG, e3 + " in sendAlertsMessage(): cannot set default system notification tone");
                        }
                    }
                }
        }

        // vibration
        boolean vibrate = pref.getBoolean("warn_vibration", true);
        if (vibrate) {
            // Wait 50 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
            mBuilder.setVibrate(new long[]{50, 500, 300, 500});
        } else {
            mBuilder.setVibrate(null);
        }
    }

    protected PendingIntent getDeleteIntent() {
        Intent intent = new Intent(getApplicationContext(), GcmBroadcastReceiver.class);
        intent.setAction("com.mg.alertspro.clearnotificationpref");
        // FLAG_CANCEL_CURRENT cancels any earlier delete intent and creates a new one each time a
        // notification is built.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return deleteIntent;
    }

    public static void clearNotificationListPref(Context c) {
        // An empty string is the value restoreNotifications reads as "no entries", so the next
        // notification starts a fresh list.
        setNotificationListPref(c, "");
    }

    private static void setNotificationListPref(Context c, String value) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("com.mg.alertspro.notificationlist", value);
        // apply writes asynchronously; the in-memory preferences reflect the new value at once, so
        // a restore that follows reads it.
        ed.apply();
    }

    /**
     * Serialises the list as nested arrays, for example [["text","12"],["subtitle","SWR"]], in the
     * format restoreNotifications reads.
     */
    private void storeNotifications() {
        JSONArray jsonArray = new JSONArray();
        for (String[] aNotificationText : notificationList) {
            JSONArray tmpJsonArray = new JSONArray();
            tmpJsonArray.put(aNotificationText[0]);
            tmpJsonArray.put(aNotificationText[1]);
            jsonArray.put(tmpJsonArray);
        }
        setNotificationListPref(getApplicationContext(), jsonArray.toString());
    }

    private void restoreNotifications() {
        // The static list is rebuilt from preferences on each send, so the stored value, not
        // memory, decides the current entries.
        notificationList.clear();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String string = pref.getString("com.mg.alertspro.notificationlist", "");
        // An empty value, the default or the cleared state, leaves the list empty.
        if (!string.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(string);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONArray ja = jsonArray.getJSONArray(i);
                    notificationList.add(new String[]{ja.getString(0), ja.getString(1)});
                }
            } catch (JSONException e) {
                // A parse error leaves only the entries read before it.
                Log.e(TAG, "ERROR: " + e + " in restoreNotifications()");
            }
        }
    }

    private int getRandomInt(int from, int to) { // from is inclusive, to is exclusive
        Random r = new Random();
        // For (10, 120), nextInt(110) yields 0 to 109, so the result is 10 to 119.
        return r.nextInt(to-from) + from;
    }

    private void updateWidget(int lid) {
        // -1 is the default location id of AlertMessage, kept by SWR and untyped messages, so they
        // trigger no widget refresh.
        if (lid != -1) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int appWidgetId : appWidgetIds) {
                // Only the first widget instance configured for this location is refreshed,
                // because the loop breaks after scheduling.
                int locId = WidgetConfigurationActivity.getLocationIdForWidgetInstance(this, appWidgetId);
                if (locId == lid) {
                    // Prepare the job extras
                    int[] aid = new int[1];
                    aid[0] = appWidgetId;
                    Bundle b = new Bundle();
                    b.putIntArray("com.mg.alertspro.extra.widget.ids", aid);

                    // The job runs WidgetService with the widget id in its extras. The fixed tag
                    // with replace-current makes a newer refresh supersede a pending one.
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
                    Job myJob = dispatcher.newJobBuilder()
                            .setService(WidgetService.class) // the WidgetService will do the work
                            .setTag("my-unique-tag")        // uniquely identifies the job
                            .setReplaceCurrent(true)
                            .setExtras(b)
                            .build();
                    // mustSchedule throws if the job cannot be scheduled, and nothing here catches
                    // it.
                    dispatcher.mustSchedule(myJob);
                    break;
                }
            }
        }
    }

    private int getWarnColor(int level) {
        int color;
        // Levels 1 to 6 map to their own colour resources; any other level, including the default
        // -1, is logged and shown in the level 1 colour.
        switch (level) {
            case 1:
                color = getResources().getColor(R.color.warning_level_1);
                break;
            case 2:
                color = getResources().getColor(R.color.warning_level_2);
                break;
            case 3:
                color = getResources().getColor(R.color.warning_level_3);
                break;
            case 4:
                color = getResources().getColor(R.color.warning_level_4);
                break;
            case 5:
                color = getResources().getColor(R.color.warning_level_5);
                break;
            case 6:
                color = getResources().getColor(R.color.warning_level_6);
                break;
            default:
                Log.e(TAG, "Invalid level " + level);
                color = getResources().getColor(R.color.warning_level_1);
                break;
        }
        return color;
    }

    private String buildNotificationChannel(NotificationManager notificationManager) {
        Log.v(TAG,"buildNotificationChannel");
        String CHANNEL_ID = "alertspro.channel_id_push";
        // On older versions no channel is created, but the id is still returned for setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            CharSequence name = getString(R.string.notification_vibration_channel_name);
            String description = getString(R.string.notification_vibration_channel_name);
            // Creating a channel whose id already exists does not reset settings the user has
            // changed, so calling this on every post is harmless.
            final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(description);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_light));
            // Channel vibration is off, so on O and later the patterns set on the builder are not
            // used.
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        return CHANNEL_ID;
    }

    // This class is used for incoming alert messages
    private static class AlertMessage {
        /**
         * -1 marks level, type and location id as unset; getWarnColor and updateWidget both treat
         * it that way.
         */
        public int level = -1;
        public int type = -1;
        public int lid = -1;
        public String text;

        //SWR
        public boolean isSWR = false;
        public String swr_title;
        public String swr_subtitle;
        public String swr_imageurl;
        public Date swr_dtg;

        public String areaId;
        /**
         * Set only by the full alert constructor; sendAlertsMessage compares the display text
         * against it.
         */
        public String raw;

        public AlertMessage(String value) {
            // Used for ignored messages, with empty text, and for untyped payloads, whose text is
            // the raw message.
            text = value;
        }

        public AlertMessage(String value, int levelValue, int typeValue, int locationId, String areaId, String raw) {
            // Full alert built by processMessage from a typed message for a matched location.
            text = value;
            level = levelValue;
            type = typeValue;
            lid = locationId;
            this.areaId = areaId;
            this.raw = raw;
        }

        public AlertMessage(String title, String subtitle, String imageurl, Date dtg) {
            swr_title = title;
            swr_subtitle = subtitle;
            swr_imageurl = imageurl;
            swr_dtg = dtg;
            // SWR messages keep text null and are shown through swr_subtitle in sendAlertsMessage.
            isSWR = true;
        }
    }
}
