/*
 * Runs the purchase screen for premium subscriptions. onCreate reads the triggering feature and a
 * caller description from the intent, then sets up the billing helper asynchronously; on success
 * it queries the inventory and shows a BuySubscriptionFragment. The inventory listener puts the
 * prices of the two subscription SKUs into views and default shared preferences, and sends any
 * owned purchase to UserAuth.sendReciept. The backend reply comes back through the Observer update
 * method, which consumes the purchase via mConsumeFinishedListener; that listener finishes the
 * activity with a success toast. All billing calls share mHelper, and the billing listeners stop
 * early when it is null.
 */
package de.evveza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.billing.v3.IabHelper;
import de.evveza.billing.v3.IabResult;
import de.evveza.billing.v3.Inventory;
import de.evveza.billing.v3.Purchase;
import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.BuySubscriptionFragment;
import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.PremiumStateFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BuySubscriptionActivity extends AlertsProActivity implements Observer {
    private static final String TAG = "BuySubscriptionActivity";
    /**
     * Global flag that this class sets to true after a successful billing setup; it starts as true
     * and this class only ever assigns true.
     */
    public static boolean inAppSupport = true;
    /**
     * Fixed at class load from Log.isLogging(), which returns false, so every DEBUG-guarded log
     * call is skipped.
     */
    private static final boolean DEBUG = Log.isLogging();
    /**
     * Feature that opened this screen, read from the intent. It is null when the extra is absent,
     * and null selects the default fragment.
     */
    private PremiumFeatures pf;
    /**
     * Last inventory returned by a successful query.
     */
    private Inventory inventory;
    /**
     * Billing helper created in onCreate and used by every billing call in this class.
     */
    private IabHelper mHelper;

    /**
     * Premium features that can open this screen. A value travels as a Serializable in the intent
     * extra alertspro.key_pf.
     */
    public enum PremiumFeatures {
        NoAds, Push, PushSettings, EnableDisableSevereWeatherReport, MapZooming, ShowDetailsOnMap, PlayRadSat, Lightning, Settings;

        /**
         * generate a {@link String} that describes from where the in-app-billing will be called for user infomation
         *
         * @param pf {@link PremiumFeatures}
         * @return same as above.
         */
        public static String getCalledFromDescription(PremiumFeatures pf) {
            String s;
            // Every current constant has a case, so the default empty string is reached only by a
            // constant without one. pf must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (pf) {
                case NoAds:
                    s = "on click NoAds information";
                    break;
                case Push:
                    s = "on click reset push settings for location";
                    break;
                case PushSettings:
                    s = "on click specific push setting for location";
                    break;
                case EnableDisableSevereWeatherReport:
                    s = "on change SWR push setting";
                    break;
                case MapZooming:
                    s = "on zoom the WarnMap";
                    break;
                case ShowDetailsOnMap:
                    s = "on click a location in WarnMap";
                    break;
                case PlayRadSat:
                    s = "on click play button in WeatherMap";
                    break;
                case Lightning:
                    s = "on click lightning button in WeatherMap";
                    break;
                case Settings:
                    s = "on click first line in PremiumStateView";
                    break;
                default:
                    s = "";
                    break;
            }
            return s;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When buying premium is not allowed, the activity closes and no billing setup or fragment
        // is started.
        if (!PreferenceFragment.isAllowedToBuyPremium()) {
            finish();
        } else {
            String calledFromDescriptionTmp = null;

            Intent intent = getIntent();
            if (intent != null) {
                // Both extras are optional. Without them, pf and the caller description both stay
                // null.
                if (intent.hasExtra("alertspro.key_pf")) {
                    pf = (PremiumFeatures) getIntent().getSerializableExtra("alertspro.key_pf");
                }
                if (intent.hasExtra("buysubscriptionactivity.called_from")) {
                    calledFromDescriptionTmp = intent.getStringExtra("buysubscriptionactivity.called_from");
                }
            }

            // Copied into a final local so the anonymous setup listener can capture it.
            final String calledFromDescription = calledFromDescriptionTmp;
            // The helper must exist before startSetup; every later query, consume and purchase
            // call goes through this instance.
            mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mHelper.enableDebugLogging(Log.isLogging());
            if (DEBUG) {
                Log.v(TAG, "Starting setup.");
            }

            // Only a NullPointerException from startSetup is caught and logged; the activity then
            // stays open with no fragment.
            try {
                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.v(TAG, "Setup finished.");
                        // On setup failure the problem is only logged and no fragment is attached,
                        // so the screen stays empty.
                        if (!result.isSuccess()) {
                            complain("Problem setting up in-app billing: " + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) {
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory
                        Log.v(TAG, "Setup successful.");

                        inAppSupport = true;
                        Log.v(TAG, "inAppSupport TRUE");
                        // The inventory query starts before the fragment is attached. Its listener
                        // finds the price views by id and skips any view it cannot find, so a
                        // price shows only if its view exists when the query returns.
                        startConsumeInventory();

                        // With a feature from the intent, the fragment gets 1, pf and the caller
                        // description; otherwise the no-argument factory is used.
                        if (BuySubscriptionActivity.this.pf != null) {
                            BuySubscriptionActivity.this.initFragment(BuySubscriptionFragment.newInstance(1, pf, calledFromDescription));
                        } else {
                            BuySubscriptionActivity.this.initFragment(BuySubscriptionFragment.newInstance());
                        }
                    }
                });
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.getClass().getSimpleName(), ex);
            }
        }
    }

    /**
     * Queries ownership and details for the two subscription SKUs. The first argument true asks
     * for SKU details, which the listener needs for prices.
     */
    private void startConsumeInventory() {
        List<String> skuList = new ArrayList<String>();
        skuList.add("com.mg.alertspro.premium12");
        skuList.add("com.mg.alertspro.premium3");

        if (DEBUG) Log.v(TAG, "startConsumeInventory()");
        try {
            // An IllegalStateException from the helper is logged and the query is dropped, leaving
            // prices and owned purchases unchecked.
            mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException ", ex);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Fills price labels and the preference cache from SKU details, then sends at most one
        // owned purchase to the backend, checking premium12 first.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (DEBUG) Log.v(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.v(TAG, "Query inventory was successful.");

            // Save some parameters for later...
            BuySubscriptionActivity.this.inventory = inventory;

            // Save some parameters for later...
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertsProApplication.getAppContext());
            SharedPreferences.Editor prefsEditor = null;
            if (prefs != null) {
                prefsEditor = prefs.edit();
            }
            // Update price for this SKU in pref
            TextView tv = (TextView) findViewById(R.id.premium_monthly_pricerange);
            // A label and its cached price are updated only when the view exists and the store
            // returned details for that SKU; apply writes asynchronously.
            if (tv != null && inventory.getSkuDetails("com.mg.alertspro.premium12") != null) {
                String price = inventory.getSkuDetails("com.mg.alertspro.premium12").getPrice();
                tv.setText(price);
                if (prefsEditor != null) {
                    // Prices are cached under the SKU id plus ".price", for example
                    // com.mg.alertspro.premium12.price, so they outlive this activity.
                    prefsEditor.putString("com.mg.alertspro.premium12.price", price);
                    prefsEditor.apply();
                }
            }

            // Update 3 month price for this SKU in pref
            TextView tv3 = (TextView) findViewById(R.id.premium3_monthly_pricerange);
            if (tv3 != null && inventory.getSkuDetails("com.mg.alertspro.premium3") != null) {
                String price3 = inventory.getSkuDetails("com.mg.alertspro.premium3").getPrice();
                tv3.setText(price3);
                if (prefsEditor != null) {
                    prefsEditor.putString("com.mg.alertspro.premium3.price", price3);
                    prefsEditor.apply();
                }
            }

            // If both subscriptions are owned, only premium12 is sent. premium3 is checked only
            // when premium12 is absent or fails verifyDeveloperPayload, and since that returns
            // true, only when premium12 is absent.
            Purchase premiumPurchase = inventory.getPurchase("com.mg.alertspro.premium12");
            if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                Log.v(TAG, "We have an unconsumed Premium12. Consuming it.");
                UserAuth userAuth = UserAuth.getInstance();
                // The Purchase object is passed along with order id, original JSON and signature;
                // update consumes a Purchase it finds as the response's user data.
                userAuth.sendReciept(BuySubscriptionActivity.this, premiumPurchase.getOrderId(), premiumPurchase.getOriginalJson(), premiumPurchase.getSignature(),
                        AlertsProUrlBuilder.getAccountName(BuySubscriptionActivity.this), premiumPurchase, getPackageName());
            } else {
                Purchase premiumPurchase3 = inventory.getPurchase("com.mg.alertspro.premium3");
                if (premiumPurchase3 != null && verifyDeveloperPayload(premiumPurchase3)) {
                    Log.v(TAG, "We have an unconsumed Premium3. Consuming it.");
                    UserAuth userAuth = UserAuth.getInstance();
                    userAuth.sendReciept(BuySubscriptionActivity.this, premiumPurchase3.getOrderId(), premiumPurchase3.getOriginalJson(), premiumPurchase3.getSignature(),
                            AlertsProUrlBuilder.getAccountName(BuySubscriptionActivity.this), premiumPurchase3, getPackageName());
                } else {
                    if (DEBUG) Log.v(TAG, "Initial inventory query finished; enabling main UI.");
                }
            }
        }
    };

    // it's a signal we have bought the premium feature. Consume the item
    // from play shop if the backend accepted it
    public void update(Observable observable, Object data) {
        // Only ServiceResponse data is handled; anything else sent by the observable is ignored.
        if (data instanceof ServiceResponse) {
            ServiceResponse sr = (ServiceResponse) data;
            UserAuth.parseError(sr);
            if (DEBUG) Log.v(TAG, "Succcess sending service request... response code: " + sr.getResponseCode());

            // Consuming and the premium refresh both happen only when updatePremiumFromResponse
            // returns true for this response.
            if (BuySubscriptionFragment.updatePremiumFromResponse(sr)) {
                if (sr.getUserData() != null && sr.getUserData() instanceof Purchase) {
                    final Purchase p = (Purchase) sr.getUserData();
                    // Any response code other than 2010 leads to consuming the purchase. Code 2010
                    // shows a failure toast and leaves the purchase unconsumed, so the next
                    // inventory query finds it and sends it again.
                    if (sr.getResponseCode() != 2010) {
                        // Posted to the UI thread, so consumeAsync and the toasts run there
                        // whatever thread notifies this observer.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mHelper.consumeAsync(p, mConsumeFinishedListener);
                            }
                        });
                    } else {
                        Log.v(TAG, "Invalid service response " + sr.getResponseCode());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_refresh_premium_state_text), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // The premium state is refreshed whenever the response passed
                // updatePremiumFromResponse, even when it carries no Purchase.
                PremiumStateFragment.PremiumObserver.refreshAfterPremium(this, Settings.getInstance().getPremium());
            }
        }
    }

    /**
     * Builds a text such as "called from X -> on zoom the WarnMap" for a fragment of class X and
     * MapZooming. A null fragment gives "called from  -> ..." with two spaces. premiumFeatures
     * must not be null.
     */
    public static String geneateCalledFromDescription(Fragment fragment, PremiumFeatures premiumFeatures) {
        String description = "called from ";
        if (fragment != null) {
            description += fragment.getClass().getSimpleName();
        }
        description += " -> ";
        description += PremiumFeatures.getCalledFromDescription(premiumFeatures);
        return description;
    }

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success the activity shows the success toast and finishes. On failure the error is
        // only logged and the screen stays open.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (DEBUG) Log.v(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit
            if (mHelper == null) { return; }

            if (result.isSuccess()) {
                if (DEBUG) Log.v(TAG, "Consumption successful. Provisioning.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.buy_sucess_text), Toast.LENGTH_LONG).show();
                        BuySubscriptionActivity.this.finish();
                    }
                });
            } else {
                complain("Error while consuming: " + result);
            }
            if (DEBUG) Log.v(TAG, "End consumption flow.");
        }
    };

    /**
     * Errors go only to the error log; nothing is shown to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** AlertsPro Error: " + message);
    }

    /**
     * Starts the purchase flow for sku with request code 10001, whose result onActivityResult
     * forwards to the helper. A null payload becomes an empty string. Returns the helper once
     * launched, or null when the helper throws IllegalStateException.
     */
    public IabHelper buySKU(IabHelper.OnIabPurchaseFinishedListener listener, String sku, String payload) {
        if (DEBUG) Log.v(TAG, "Buy " + sku + " initiated. Launching purchase flow.");

        try {
            String payloadStr = (payload == null) ? "" : payload;
            mHelper.launchPurchaseFlow(this, sku, 10001, listener, payloadStr);
            return mHelper;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException", ex);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) Log.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // For request code 138, permissionDenied(128) is called when no account name is set. Every
        // request code, 138 included, is then offered to the helper first.
        switch (requestCode) {
            case 138:
                final String accountName = AlertsProUrlBuilder.getAccountName(getApplicationContext());
                if (accountName == null) {
                    permissionDenied(128);
                    break;
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 500);
                break;
        }
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.v(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * The developer payload is not checked; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Replaces the whole content view with f. commitAllowingStateLoss lets this run from the async
     * setup callback even after state was saved; an IllegalStateException is only logged.
     */
    protected void initFragment(final Fragment f) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.content, f);
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, ex + " in initFragment(Fragment): can not set Fragment to Activity");
        }
    }

    /**
     * The Up/Home button closes this activity; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
}
