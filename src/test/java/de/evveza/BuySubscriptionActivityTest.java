/*
 * Drives BuySubscriptionActivity against a billing service bound in place of the store app's. The
 * product prices must load from it, and a purchase runs the store's own purchase activity, whose
 * result is fed back into the buying activity. A paid purchase's receipt then goes to the server.
 * The second test uses reflection to swap the fragment's purchase listener for one that records
 * the server's replies and passes everything on.
 */
package de.evveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StorePurchaseActivity;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.billing.v3.IabHelper;
import de.evveza.billing.v3.IabResult;
import de.evveza.billing.v3.Purchase;
import de.evveza.ui.fragments.AccountSettingsTest;
import de.evveza.ui.fragments.BuySubscriptionFragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase screen with the store's billing stand-in; receipts go to the stand-in server (started
 * by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionActivityTest {

	/** The store of a test whose user pays; the server still has to accept the receipt. */
	public static class PaidStoreBillingService extends StoreBillingService {
		@Override
		protected boolean paid() {
			return true;
		}
	}

	/**
	 * Set before each test, so both the store binding and the result checks use the test
	 * application.
	 */
	private Application app;

	@Before
	public void chooseAccount() {
		app = RuntimeEnvironment.getApplication();
		AccountSettingsTest.chooseAccount();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registers the store's binder for a component in the store's package named after the store
	 * class, so the activity's bindService reaches this service.
	 */
	private void installStore(StoreBillingService store) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", store.getClass().getName()),
				store.onBind(null));
	}

	/** The phone's part of a purchase: the store's purchase screen runs and its result comes back. */
	private void purchaseScreen(BuySubscriptionActivity activity) throws Exception {
		// The activity starts the store screen through an IntentSender: the request code is read
		// from this record, and the intent is read from the application's started activities.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull("no purchase screen", request);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(StorePurchaseActivity.class.getName(), screen.getComponent().getClassName());
		// Robolectric does not run started activities by itself, so the store screen is built
		// here. Its result code and intent are then handed to onActivityResult with the original
		// request code.
		StorePurchaseActivity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).setup().get();
		activity.onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	@Test
	public void buyShowsBothProductsWithTheirPricesAndAPurchaseEndsUnpaid() throws Exception {
		StartApp.installStore();
		PremiumStateActivity premiumState = Robolectric.buildActivity(PremiumStateActivity.class).setup().get();
		premiumState.findViewById(R.id.line1).performClick();
		Intent buy = shadowOf(premiumState).getNextStartedActivity();
		assertEquals(BuySubscriptionActivity.class.getName(), buy.getComponent().getClassName());

		final BuySubscriptionActivity activity = Robolectric.buildActivity(BuySubscriptionActivity.class, buy).setup().get();
		// Prices arrive asynchronously from the store, so the test waits until the monthly price
		// shows text, then runs one extra looper pass.
		AppState.waitFor(() -> activity.findViewById(R.id.premium_monthly_pricerange) != null
				&& text(activity, R.id.premium_monthly_pricerange).length() > 0, 1);
		assertEquals(activity.getString(R.string.premium_feature_settings_settings_header), text(activity, R.id.premium_feature_header_label));
		// The expected prices are exact strings, including the decimal comma and the euro sign.
		assertEquals("9,99 €", text(activity, R.id.premium_monthly_pricerange));
		assertEquals("3,49 €", text(activity, R.id.premium3_monthly_pricerange));

		// Without a paying store, this purchase comes back with the user-cancel toast, and premium
		// stays off.
		activity.findViewById(R.id.subscription_zero_layout).performClick();
		purchaseScreen(activity);
		assertEquals(activity.getString(R.string.buy_not_allowed_no_google_play_support_user_cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void aPaidPurchaseGoesToTheServerWhichRefusesIt() throws Exception {
		// setupService creates the service before onBind is used. The same instance is queried
		// again at the end for the purchases it holds.
		StoreBillingService store = Robolectric.setupService(PaidStoreBillingService.class);
		installStore(store);
		final BuySubscriptionActivity activity = Robolectric.buildActivity(BuySubscriptionActivity.class).setup().get();
		AppState.waitFor(() -> activity.findViewById(R.id.premium3_monthly_pricerange) != null
				&& text(activity, R.id.premium3_monthly_pricerange).length() > 0, 1);

		// the server's answers that reach the purchase listener
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Looked up by name, so renaming the fragment's field breaks this test.
		Field field = BuySubscriptionFragment.class.getDeclaredField("mPurchaseFinishedListener");
		field.setAccessible(true);
		final IabHelper.OnIabPurchaseFinishedListener listener = (IabHelper.OnIabPurchaseFinishedListener) field.get(fragment);
		// A thread-safe list, since update may be called from whichever thread notifies the
		// observer while waitFor polls.
		final List<ServiceResponse> replies = new CopyOnWriteArrayList<ServiceResponse>();
		// The wrapper asserts that the store reported success, and it records each ServiceResponse
		// before delegating. The original listener therefore still handles the purchase exactly as
		// before.
		field.set(fragment, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				assertTrue(result.isSuccess());
				listener.onIabPurchaseFinished(result, purchase);
			}

			@Override
			public void update(Observable o, Object data) {
				replies.add((ServiceResponse) data);
				listener.update(o, data);
			}
		});

		activity.findViewById(R.id.subscription_first_layout).performClick();
		purchaseScreen(activity);
		// Waits for the first reply and then for the server to settle before inspecting the reply.
		AppState.waitFor(() -> !replies.isEmpty(), 1);
		AccountSettingsTest.waitForServer();
		ServiceResponse receipt = replies.get(0);
		assertEquals("validation", receipt.getMethod());
		// The response code this server answers the receipt with. The purchase object travels with
		// it as user data.
		assertEquals(2010, receipt.getResponseCode());
		assertTrue(receipt.getUserData() instanceof Purchase);
		assertFalse(Settings.getInstance().isPremium());
		// not consumed: the store still holds the purchase, the screen stays open
		IInAppBillingService billing = IInAppBillingService.Stub.asInterface(store.onBind(null));
		// Asks the billing interface, at API version 3, for owned in-app items; one entry shows
		// the purchase was left in the store.
		assertEquals(1, billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
		assertFalse(activity.isFinishing());
	}

}
