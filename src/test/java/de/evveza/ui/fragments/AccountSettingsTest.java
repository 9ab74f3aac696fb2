package de.evveza.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AppState;
import de.evveza.MainActivity;
import de.evveza.PremiumStateActivity;
import de.evveza.R;
import de.evveza.tools.ChooseGoogleAccountActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings → account: login, premium state and promotion codes against the stand-in server
 * (started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AccountSettingsTest {

	private MainActivity activity;
	private String account;

	/**
	 * The phone: a Google account chosen for the app, a new one for each test.
	 */
	public static String chooseAccount() {
		Application app = RuntimeEnvironment.getApplication();
		String account = "tester" + System.nanoTime() + "@example.com";
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.mg.android.used.account.name", account).commit();
		return account;
	}

	@Before
	public void setUp() {
		account = chooseAccount();
	}

	/** Until the account service has answered every request and the answers are shown. */
	public static void waitForServer() throws Exception {
		Thread.sleep(100);
		AppState.waitFor(() -> !UserAuth.getInstance().inOperation(), 1);
	}

	private static String dialogMessage() throws Exception {
		AppState.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void settings(String key) throws InterruptedException {
		activity = SettingsTest.start();
		SettingsTest.drawer(activity, activity.getString(R.string.settings));
		SettingsTest.tap((PreferenceFragment) SettingsTest.shown(activity), key);
	}

	private PremiumStateActivity premiumState() throws InterruptedException {
		settings("user_status_premium");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PremiumStateActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PremiumStateActivity.class, intent).setup().get();
	}

	@Test
	public void loginLinksTheAccountAndAWrongPasswordShowsTheServersError() throws Exception {
		settings("user_account");
		assertTrue(SettingsTest.shown(activity) instanceof LoginFragment);
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("alice");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("wrong");
		activity.findViewById(R.id.button_register).performClick();
		assertEquals(activity.getString(R.string.local_login_error_402), dialogMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginFragment.HasNameAccount", false));

		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("bob");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("builder");
		activity.findViewById(R.id.button_register).performClick();
		assertEquals(activity.getString(R.string.local_login_success), dialogMessage());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginFragment.HasNameAccount", false));
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(activity).getString("LoginFragment.Username", ""));
		waitForServer();
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void premiumStateShowsNotPremiumAndDisconnectsTheDevice() throws Exception {
		final List<ServiceResponse> replies = new CopyOnWriteArrayList<ServiceResponse>();
		UserAuth.getInstance().transferAccountToUser((o, r) -> replies.add((ServiceResponse) r), "bob", "builder", account);
		AppState.waitFor(() -> replies.size() == 1, 1);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("LoginFragment.HasNameAccount", true)
				.putString("LoginFragment.Username", "bob").putString("LoginFragment.Password", "builder").commit();

		PremiumStateActivity state = premiumState();
		waitForServer();
		assertEquals(state.getString(R.string.premium_wetter), text(state, R.id.currentState));
		assertEquals(state.getString(R.string.part_premium_connected), text(state, R.id.currentState_User));
		assertEquals(View.VISIBLE, state.findViewById(R.id.btn).getVisibility());

		state.findViewById(R.id.btn).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(state.getString(R.string.premium_disconnectquestion), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForServer();
		assertEquals(state.getString(R.string.part_premium_disconnected), text(state, R.id.currentState_User));
		assertEquals(View.GONE, state.findViewById(R.id.btn).getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(state).contains("LoginFragment.HasNameAccount"));
		// the server no longer links the account to the user
		UserAuth.getInstance().isAccountAssignedToUser((o, r) -> replies.add((ServiceResponse) r), account, "bob", "builder");
		AppState.waitFor(() -> replies.size() == 2, 1);
		assertEquals("assigned", replies.get(1).getMethod());
		assertTrue(replies.get(1).getResponse().contains(">0<"));
	}

	@Test
	public void withoutAnAccountTheChoiceIsAskedForAndKept() throws Exception {
		// from Android O the app sees no account until the user chose one
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("com.mg.android.used.account.name").commit();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
		PremiumStateActivity state = premiumState();
		ShadowActivity.IntentForResult choose = shadowOf(state).getNextStartedActivityForResult();
		assertEquals(ChooseGoogleAccountActivity.class.getName(), choose.intent.getComponent().getClassName());

		ChooseGoogleAccountActivity chooser = Robolectric.buildActivity(ChooseGoogleAccountActivity.class, choose.intent).setup().get();
		Intent system = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(system, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		assertTrue(chooser.isFinishing());
		assertEquals(account, PreferenceManager.getDefaultSharedPreferences(chooser).getString("com.mg.android.used.account.name", null));
	}

	@Test
	public void anEmptyCodeShakesAndACodeIsSentAndRefused() throws Exception {
		settings("redeem_code");
		assertTrue(SettingsTest.shown(activity) instanceof RedeemFragment);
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
