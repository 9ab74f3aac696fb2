/*
 * Application subclass that, on start-up, initializes Firebase and analytics, loads unit, favorite
 * and location settings from the default shared preferences, and restores a per-location warning
 * cache from a JSON file in the app's files directory. The cache is a static ConcurrentHashMap
 * keyed by Location that onFinishing sets to null, so every static cache helper checks for null
 * first. storeCache writes a JSON object holding an array of entry strings, and reStoreCache reads
 * that same layout back. Other static helpers lazily create and keep a symbol provider, a backup
 * manager and the Play Services check result, and several of them depend on getAppContext, which
 * can be null.
 */
package de.evveza;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.EvvezaApplication;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.model.AlertsProLocation;
import de.evveza.tools.StoreTools;
import de.evveza.ui.SymbolProvider;
import de.evveza.ui.SymbolVectorProvider;
import de.evveza.ui.fragments.GoogleMapsFragment;
import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.PremiumStateFragment;
import de.evveza.ui.fragments.WarningsFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsProApplication extends EvvezaApplication {

    /**
     * Created lazily by getSymbolProvider, emptied by clearSymbols and set back to null in
     * onFinishing.
     */
    private static SymbolProvider symbolProvider;
    /**
     * Null before onCreate and after onFinishing; in between it holds the warning entry per
     * location.
     */
    private static ConcurrentHashMap<Location, WarningsFragment.WarningFragmentEntry> sCache;
    public static AnalyticsHelper sAnalyticsHelper;
    /**
     * Null means Play Services has not been queried yet; afterwards it holds the raw
     * ConnectionResult code.
     */
    private static Integer isGooglePlayServiceAvailableValue = null;
    private static BackupManager sBackupManager;
    /**
     * Stays 1.0 until onCreate copies the display density, for example 2.0 on a screen at twice
     * the baseline density.
     */
    public static float sDpiscale = 1.0f;

    @Override
    public void onCreate() {

        super.onCreate();

        FirebaseApp.initializeApp(this);

        android.util.Log.v("AlertsProApplication", "TOKEN available: " + (FirebaseInstanceId.getInstance().getToken() != null));

        // The map must exist before reStoreCache runs below, because reStoreCache puts entries
        // into sCache without a null check.
        sCache = generateCache();

        // Without Play Services sAnalyticsHelper stays null, so callers have to check it.
        if (isGooglePlayServiceAvailable()) {

            sAnalyticsHelper = new AnalyticsHelper();
        }

        // load settings

        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Unit preferences are stored as strings and converted by Settings.getInteger, with
        // defaults taken from string resources.
        Settings s = Settings.getInstance();

        // load favorites
        s.applyLoad(new AndroidFavoriteStorage(getApplicationContext()));

        // load misc settings
        s.load(Settings.getInteger(prefs.getString("temperaturePref", getString(R.string.default_temperature_unit))),
                Settings.getInteger(prefs.getString("windPref", getString(R.string.default_wind_unit))),
                Settings.getInteger(prefs.getString("pressurePref", getString(R.string.default_pressure_unit))),
                Settings.getInteger(prefs.getString("precipitationPref", getString(R.string.default_precipitation_unit))));

        s.loadAltitudeUnit(Settings.getInteger(prefs.getString("altitudePref", getString(R.string.default_altitude_unit))));

        // load location settings

        String newLoc = prefs.getString("com.mg.framework.weathpro.SET_LOCATION", "");

        // A stored location containing "<auto/>" selects the automatic location. Anything else,
        // including the empty default, is handed to AlertsProLocation.fromString.
        if (newLoc.contains("<auto/>")) {
            // auto location
            s.setLocation(s.getAutoLocation());
        }
        else {
            s.setLocation(AlertsProLocation.fromString(newLoc));
        }

        // load cache

        try {

            // A missing or unreadable cache file is only logged, and start-up continues with an
            // empty cache.
            reStoreCache(getApplicationContext());

        } catch (IOException e) {

            Log.e("AlertsProApplication", "ERROR in onCreate() -> can not restore cache", e);
        }

        // dpi
        sDpiscale = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * 25, 0.75 and 8 are initial sizing hints for the map; it still grows past 25 entries.
     */
    private static ConcurrentHashMap<Location, WarningsFragment.WarningFragmentEntry> generateCache() {

        int maxCapacity = 25;
        float loadFactor = 0.75f;
        int concurrencyLevel = 8;

        return new ConcurrentHashMap<Location, WarningsFragment.WarningFragmentEntry>(maxCapacity, loadFactor, concurrencyLevel);
    }

    /**
     * Check for in app, the current premium state
     * @param a the current activity
     */
    public void checkForPremium(Activity a){

        // On Samsung builds the premium check is delegated entirely to StoreTools.
        if (StoreTools.isSamsung()){

            StoreTools.invokePremiumCheck(a);            
        }
        else{

            SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            Settings settings = Settings.getInstance();

            // "premium" holds the epoch milliseconds written by onFinishing; 0 means no premium
            // time has been recorded.
            long l = prefs.getLong("premium", 0);

            if (l > 0) {

                Date previousTime = new Date(l);

                // use seconds to determine if check is required

                Calendar c = Calendar.getInstance();

                // Avoiding checks in 50% of the cases

                boolean test = ((c.get(Calendar.SECOND) & 1) == 1);

                test = test && ((c.get(Calendar.DAY_OF_MONTH) & 1) == 1);

                // Force a check depending on the app start count

                if (!test) {

                    // Mask 0x14 checks bits 4 and 16 of the launch counter, and a check is forced
                    // when both are clear. For example, appCount 3 gives 3 & 20 = 0, so a check
                    // runs; appCount 4 gives 4, so none does.
                    test = ((prefs.getInt("appCount", 0) & 0x14) == 0x00);
                }

                c.setTime(previousTime);
                // The stored premium time is applied to Settings whether or not an authorization
                // check follows.
                settings.setPremium(c);

                if (test) {

                    PremiumStateFragment.startAuthorisation(getApplicationContext(), new PremiumStateFragment.PremiumObserver(this));
                }
            }
            else{

                // no time record available so far
                int appCount = prefs.getInt("appCount", 0);

                // With no stored time, authorization starts only while appCount is still 0,
                // because onFinishing increments it on every exit.
                if (appCount == 0) {       // check only on the first start

                    PremiumStateFragment.startAuthorisation(getApplicationContext(), new PremiumStateFragment.PremiumObserver(this));
                }
            }
        }
    }

    /**
     * Persists the launch counter and premium time, then releases the symbol provider, feed proxy
     * state, warning cache and map tile cache. Afterwards sCache is null, so the cache helpers do
     * nothing until onCreate runs again.
     */
    public void onFinishing() {

        SharedPreferences prefs = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = getDefaultSharedPreferencesEditor();

        if ((prefs != null) && (editor != null)) {

            // This launch counter is the value read by checkForPremium.
            editor.putInt("appCount", prefs.getInt("appCount", 0) + 1);
            editor.remove("de.evveza.SeachActivity.SEARCH_TEXT");

            // Adding the premium settings
            if (Settings.getInstance().isPremium()){
                
                // The premium Calendar is stored as epoch milliseconds, which checkForPremium
                // turns back into a Date.
                editor.putLong("premium", Settings.getInstance().getPremium().getTime().getTime());
            }
            else{
                
                editor.remove("premium");
            }
            
            // apply commits the edits asynchronously, without waiting for the disk write.
            editor.apply();
            
        }

        clearSymbols();

        symbolProvider = null;
        FeedProxy.reset();

        clearCache();
        sCache = null;

        if (GoogleMapsFragment.alertOverlay != null) {
            GoogleMapsFragment.alertOverlay.clearTileCache();
        }
    }

    /**
     * Walks the favorites in order and stores each one's cached entry JSON. Locations that are
     * cached but no longer favorites are left out. The result looks like {"cache":["{...}",...]}.
     * A JSONException from building it or an IOException from opening the file propagates to the
     * caller.
     */
    protected static void storeCache(Context c) throws IOException, JSONException {

        // store all locations and their warning data in cache
        if (sCache != null) {

            Settings s = Settings.getInstance();

            // only locations still set as Favorite are stored
            Favorites favs = s.getFavorites();

            JSONArray cacheArray = new JSONArray();

            for (int i = 0; i < favs.size(); i++) {
                WarningsFragment.WarningFragmentEntry e = sCache.get(favs.get(i));

                if (e != null) {
                    JSONObject o = e.getJSONObject();
                    if (o != null) {
                        // Each element is stored as a JSON string rather than an object, which is
                        // why reStoreCache parses every element a second time.
                        cacheArray.put(o.toString());
                    }
                }

            }

            JSONObject cacheJSONObject = new JSONObject();
            cacheJSONObject.put("cache", cacheArray);

            File cacheFile = getCacheFile(c);
            if (cacheFile != null) {
                Log.v("AlertsProApplication", "storeCache in " + cacheFile.getAbsolutePath());

                FileOutputStream fo = new FileOutputStream(cacheFile);
                // Write errors and OutOfMemoryError are logged rather than rethrown, and the
                // stream is closed in finally. getBytes and new String(bytes) in reStoreCache both
                // use the default charset.
                try{ fo.write(cacheJSONObject.toString().getBytes()); }
                catch(IOException | OutOfMemoryError e){
                    Log.e("AlertsProApplication", e + " in storeCache(Context)");
                }
                finally {
                    fo.close();
                }
            }
        }
    }

    /**
     * Returns cache.txt inside the app's files directory, or null only when that directory path is
     * empty.
     */
    private static File getCacheFile(Context c) {

        String filesPath = c.getFilesDir().getAbsolutePath();
        if (!filesPath.equals("")) {
            File cacheFile = new File(filesPath + "/cache.txt");
            return cacheFile;
        }
        return null;
    }


    public static void clearCache(){

        if (sCache != null){

            sCache.clear();
        }
    }

    public static WarningsFragment.WarningFragmentEntry cacheGet(Location loc){

        WarningsFragment.WarningFragmentEntry ret = null;

        if (sCache != null){

            ret = sCache.get(loc);
        }

        return ret;
    }

    public static void addToCache(Location loc,WarningsFragment.WarningFragmentEntry e){

        if (sCache != null){

            sCache.put(loc, e);
        }
    }

    public static void removeFromCache(Location loc){

        if ( (loc != null) && (sCache != null) ){

            sCache.remove(loc);
        }
    }

    public static int cacheSize(){

        int ret = 0;

        if (sCache != null){
            ret = sCache.size();
        }

        return ret;
    }

    /**
     * Reads the whole file into a buffer sized from its length, parses the layout written by
     * storeCache, and adds each decoded entry to sCache. A missing file throws to the caller. A
     * JSONException stops the loop but keeps the entries already added.
     */
    protected static void reStoreCache(Context c) throws IOException {

        File cacheFile = getCacheFile(c);
        if (cacheFile != null) {
            Log.v("AlertsProApplication", "restoreCache from " + cacheFile.getAbsolutePath());

            int size = (int) cacheFile.length();
            byte[] bytes = new byte[size];
            FileInputStream fs = new FileInputStream(cacheFile);
            try {
                // One read call fills the buffer, and its count is compared with the file length;
                // a mismatch is only logged.
                int read = fs.read(bytes);

                if (read != size) {
                    Log.e("AlertsProApplication", "incomplete read of " + cacheFile + ". Read chars " + read + " of " + size);

                }
            } catch (IOException e) {
                Log.e("AlertsProApplication", e + " in reStoreCache(Context): can not read file");
            } finally {
                fs.close();
            }

            String cacheS = new String(bytes);

            // Decode data
            try {
                JSONObject cacheJSONObject = new JSONObject(cacheS);

                // getString returns the array's JSON text, which is then parsed again into a
                // JSONArray.
                JSONArray cacheArray = new JSONArray(cacheJSONObject.getString("cache"));

                for (int i = 0; i < cacheArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(cacheArray.get(i).toString());

                    // create new, temporary cache entries
                    WarningsFragment.WarningFragmentEntry entry = new WarningsFragment.WarningFragmentEntry(jsonObject.toString(), c);

                    // Entries whose location did not decode are dropped, because a null key cannot
                    // go into a ConcurrentHashMap.
                    if (entry.getLocation() != null) { // cache only successfully decoded locations (i.e. location should not be null)
                        sCache.put(entry.getLocation(), entry);
                    }

                }

            } catch (JSONException e) {
                Log.e("AlertsProApplication", "ERROR in reStoreCache(Context)", e);
            }
        }
    }


    public static int getMinWarningUpdateInterval(){

        return 10;
    }

    /**
     * create explicit intent referencing to a service, if exactly one matches the implicit intent
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();

        // Flags 0 means no extra match filtering on the query.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        Intent explicitIntent = null;

        // Make sure only one match was found
        if (resolveInfo != null && resolveInfo.size() == 1) {
            // Reached only when exactly one service matches; for zero or several matches the
            // method returns null.
            ResolveInfo serviceInfo = resolveInfo.get(0);

            // Get component info and create ComponentName
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);


            // create the explicit intent
            explicitIntent  = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }

        return explicitIntent;
    }

    /**
     * provides the shared symbol provider, creating it on first use
     * @param context context used to create the provider
     */
    public static synchronized SymbolProvider getSymbolProvider(Context context){
        // Because the method is synchronized, concurrent first calls create a single provider, and
        // the first caller's context is the one used.
        if (symbolProvider == null) {
            symbolProvider = new SymbolVectorProvider(context);
        }
        return symbolProvider;
    }

    /**
     * clear cached symbols
     */
    public void clearSymbols(){

        if (symbolProvider != null){
            symbolProvider.clear();
        }
    }

    /**
     * Unlike onFinishing, this empties the symbol provider and the cache but keeps both objects
     * for later use.
     */
    @Override
    public void onLowMemory() {
        // garbage collection: clear symbol cache
        clearSymbols();
        super.onLowMemory();

        if (sCache != null){
            sCache.clear();
        }

    }

    /**
     * Returns string with app name and current version
     * @return app name and current version
     */
    public static String getAppVersion(){
        PackageInfo pInfo;
        String ret = "";
        // The result looks like "<app name> <versionName> (<versionCode>)". It is an empty string
        // when there is no app context or the package lookup fails.
        if (AlertsProApplication.getAppContext()!=null){
            try {
                pInfo = AlertsProApplication.getAppContext().getPackageManager().getPackageInfo(AlertsProApplication.getAppContext().getPackageName(), 0);
                ret = AlertsProApplication.getAppContext().getString(R.string.app_name)+" " + pInfo.versionName ;
                ret = ret + " (" + pInfo.versionCode + ")";
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e("AlertsProApplication", e.getMessage());
            }
        }
        return ret;
    }

    public static boolean wantAutoLocation() {

        // When no context is available yet, the method answers true, so auto location is the
        // default.
        return ((getAppContext() == null) || (PreferenceFragment.wantAutoLocation(getAppContext())));
    }

    public static boolean isGooglePlayServiceAvailable() {

        if (isGooglePlayServiceAvailableValue == null) {

            // The result is stored on the first call, and later calls reuse it without querying
            // again.
            isGooglePlayServiceAvailableValue = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getAppContext());
        }

        return (isGooglePlayServiceAvailableValue == ConnectionResult.SUCCESS);
    }

    public static void requestBackup(){

        // The first call creates the manager; every call signals dataChanged.
        if ((sBackupManager == null) && (getAppContext() != null)) {

            sBackupManager = new BackupManager(getAppContext());
        }
        if (sBackupManager != null) {

            sBackupManager.dataChanged();
        }
    }

    public static SharedPreferences getDefaultSharedPreferences(){

        SharedPreferences ret = null;

        if (getAppContext() != null) {  // application object provided by class EvvezaApplication
            ret = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        }

        return ret;
    }

    public static SharedPreferences.Editor getDefaultSharedPreferencesEditor(){

        SharedPreferences.Editor ret = null;

        SharedPreferences prefs = getDefaultSharedPreferences();

        if(prefs != null){

            ret = prefs.edit();
        }

        return ret;
    }

    public static boolean isTargetingAndroid_O_orHigher() {

        // API level 26 is Android 8.0 (Oreo); the check reads the app's declared target SDK, not
        // the device's version.
        return ( (getAppContext() != null) && (getAppContext().getApplicationInfo().targetSdkVersion >= 26) );
    }

}
