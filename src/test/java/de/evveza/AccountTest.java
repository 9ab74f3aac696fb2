package de.evveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StorePurchaseActivity;
import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.billing.v3.IabHelper;
import de.evveza.billing.v3.IabResult;
import de.evveza.billing.v3.Purchase;
import de.evveza.tools.ChooseGoogleAccountActivity;
import de.evveza.ui.fragments.BuySubscriptionFragment;
import de.evveza.ui.fragments.RedeemFragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, premium state, purchase and promotion codes against the stand-in server (started by
 * .ci/run) and the store's billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The store of a test whose user pays; the server still has to accept the receipt. */
	public static class PaidStoreBillingService extends StoreBillingService {
		@Override
		protected boolean paid() {
			return true;
		}
	}

	private Application app;
	private String account;

	/**
	 * The phone: a Google account chosen for the app, each test a new one.
	 */
	@Before
	public void chooseAccount() {
		app = RuntimeEnvironment.getApplication();
		account = "tester" + System.nanoTime() + "@example.com";
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.mg.android.used.account.name", account).commit();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Until the account service has answered every request and the answers are shown. */
	private static void waitForServer() throws Exception {
		Thread.sleep(100);
		waitFor(() -> !UserAuth.getInstance().inOperation());
	}

	private static String dialogMessage() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void installStore(StoreBillingService store) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", store.getClass().getName()),
				store.onBind(null));
	}

	/** The phone's part of a purchase: the store's purchase screen runs and its result comes back. */
	private void purchaseScreen(BuySubscriptionActivity activity) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull("no purchase screen", request);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(StorePurchaseActivity.class.getName(), screen.getComponent().getClassName());
		StorePurchaseActivity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).setup().get();
		activity.onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	@Test
	public void withoutAnAccountTheChoiceIsAskedForAndKept() throws Exception {
		// from Android O the app sees no account until the user chose one
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("com.mg.android.used.account.name").commit();
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		PremiumStateActivity activity = Robolectric.buildActivity(PremiumStateActivity.class).setup().get();
		ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChooseGoogleAccountActivity.class.getName(), choose.intent.getComponent().getClassName());

		ChooseGoogleAccountActivity chooser = Robolectric.buildActivity(ChooseGoogleAccountActivity.class, choose.intent).setup().get();
		Intent system = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(system, android.app.Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		assertTrue(chooser.isFinishing());
		assertEquals(account, PreferenceManager.getDefaultSharedPreferences(app).getString("com.mg.android.used.account.name", null));
	}

	@Test
	public void loginLinksTheAccountAndAWrongPasswordShowsTheServersError() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("alice");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("wrong");
		activity.findViewById(R.id.button_register).performClick();
		assertEquals(activity.getString(R.string.local_login_error_402), dialogMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoginFragment.HasNameAccount", false));

		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("bob");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("builder");
		activity.findViewById(R.id.button_register).performClick();
		assertEquals(activity.getString(R.string.local_login_success), dialogMessage());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoginFragment.HasNameAccount", false));
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(app).getString("LoginFragment.Username", ""));
		waitForServer();
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void premiumStateShowsNotPremiumAndDisconnectsTheDevice() throws Exception {
		final List<ServiceResponse> replies = new CopyOnWriteArrayList<ServiceResponse>();
		UserAuth.getInstance().transferAccountToUser((o, r) -> replies.add((ServiceResponse) r), "bob", "builder", account);
		waitFor(() -> replies.size() == 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LoginFragment.HasNameAccount", true)
				.putString("LoginFragment.Username", "bob").putString("LoginFragment.Password", "builder").commit();

		PremiumStateActivity activity = Robolectric.buildActivity(PremiumStateActivity.class).setup().get();
		waitForServer();
		assertEquals(activity.getString(R.string.premium_wetter), text(activity, R.id.currentState));
		assertEquals(activity.getString(R.string.part_premium_connected), text(activity, R.id.currentState_User));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn).getVisibility());

		activity.findViewById(R.id.btn).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.premium_disconnectquestion), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForServer();
		assertEquals(activity.getString(R.string.part_premium_disconnected), text(activity, R.id.currentState_User));
		assertEquals(View.GONE, activity.findViewById(R.id.btn).getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LoginFragment.HasNameAccount"));
		// the server no longer links the account to the user
		UserAuth.getInstance().isAccountAssignedToUser((o, r) -> replies.add((ServiceResponse) r), account, "bob", "builder");
		waitFor(() -> replies.size() == 2);
		assertEquals("assigned", replies.get(1).getMethod());
		assertTrue(replies.get(1).getResponse().contains(">0<"));
	}

	@Test
	public void buyShowsBothProductsWithTheirPricesAndAPurchaseEndsUnpaid() throws Exception {
		installStore(Robolectric.setupService(StoreBillingService.class));
		PremiumStateActivity premiumState = Robolectric.buildActivity(PremiumStateActivity.class).setup().get();
		premiumState.findViewById(R.id.line1).performClick();
		Intent buy = shadowOf(premiumState).getNextStartedActivity();
		assertEquals(BuySubscriptionActivity.class.getName(), buy.getComponent().getClassName());

		final BuySubscriptionActivity activity = Robolectric.buildActivity(BuySubscriptionActivity.class, buy).setup().get();
		waitFor(() -> activity.findViewById(R.id.premium_monthly_pricerange) != null
				&& text(activity, R.id.premium_monthly_pricerange).length() > 0);
		assertEquals(activity.getString(R.string.premium_feature_settings_settings_header), text(activity, R.id.premium_feature_header_label));
		assertEquals("9,99 €", text(activity, R.id.premium_monthly_pricerange));
		assertEquals("3,49 €", text(activity, R.id.premium3_monthly_pricerange));

		activity.findViewById(R.id.subscription_zero_layout).performClick();
		purchaseScreen(activity);
		assertEquals(activity.getString(R.string.buy_not_allowed_no_google_play_support_user_cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void aPaidPurchaseGoesToTheServerWhichRefusesIt() throws Exception {
		StoreBillingService store = Robolectric.setupService(PaidStoreBillingService.class);
		installStore(store);
		final BuySubscriptionActivity activity = Robolectric.buildActivity(BuySubscriptionActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.premium3_monthly_pricerange) != null
				&& text(activity, R.id.premium3_monthly_pricerange).length() > 0);

		// the server's answers that reach the purchase listener
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Field field = BuySubscriptionFragment.class.getDeclaredField("mPurchaseFinishedListener");
		field.setAccessible(true);
		final IabHelper.OnIabPurchaseFinishedListener listener = (IabHelper.OnIabPurchaseFinishedListener) field.get(fragment);
		final List<ServiceResponse> replies = new CopyOnWriteArrayList<ServiceResponse>();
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
		waitFor(() -> !replies.isEmpty());
		waitForServer();
		ServiceResponse receipt = replies.get(0);
		assertEquals("validation", receipt.getMethod());
		assertEquals(2010, receipt.getResponseCode());
		assertTrue(receipt.getUserData() instanceof Purchase);
		assertFalse(Settings.getInstance().isPremium());
		// not consumed: the store still holds the purchase, the screen stays open
		IInAppBillingService billing = IInAppBillingService.Stub.asInterface(store.onBind(null));
		assertEquals(1, billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anEmptyCodeShakesAndACodeIsSentAndRefused() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.openFragment(null, RedeemFragment.getInstance(), true);
		shadowOf(Looper.getMainLooper()).idle();
		EditText code = (EditText) activity.findViewById(R.id.codeEditText);
		code.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertNotNull(code.getAnimation());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		code.setText("SPRING2025");
		code.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
		assertEquals(activity.getString(R.string.contest_unuccessful_message), dialogMessage());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
		assertFalse(Settings.getInstance().isPremium());
	}
}
