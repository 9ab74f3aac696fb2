/*
 * Runs the account pages of the settings against the account server. Each test first adds a fresh
 * account to the phone. settings() reaches a preference through the drawer of MainActivity, and
 * premiumState() replays the intent that preference starts. Server replies arrive asynchronously,
 * so waitForServer and AppState.waitFor poll until UserAuth is idle or a condition holds.
 * dialogMessage returns the latest alert dialog, so ShadowAlertDialog.reset is needed between
 * dialogs. The tests cover login, the premium state and disconnecting, permission refusal and
 * grant, replies that arrive after a screen has closed, and promotion codes.
 */
package de.evveza.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/**
	 * Set by settings(), so it is null in tests that never call it.
	 */
	private MainActivity activity;
	/**
	 * The account name chosen in setUp; each test gets a new one.
	 */
	private String account;

	/**
	 * The phone: a Google account, a new one for each test, that the user lets the app read.
	 */
	public static String chooseAccount() {
		Application app = RuntimeEnvironment.getApplication();
		// nanoTime makes the name unique, so links stored on the server by earlier tests do not
		// carry over.
		String account = "tester" + System.nanoTime() + "@example.com";
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		return account;
	}

	@Before
	public void setUp() {
		account = chooseAccount();
	}

	/** Until the account service has answered every request and the answers are shown. */
	public static void waitForServer() throws Exception {
		// The short sleep gives a request that was just triggered time to mark UserAuth as in
		// operation before the wait starts checking it.
		Thread.sleep(100);
		AppState.waitFor(() -> !UserAuth.getInstance().inOperation(), 1);
	}

	/**
	 * Waits until any alert dialog exists and returns its message. Because the latest dialog stays
	 * set, callers reset ShadowAlertDialog before they expect a new one.
	 */
	private static String dialogMessage() throws Exception {
		AppState.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the settings through the drawer and taps the preference with the given key; the screen
	 * it opens replaces the shown fragment.
	 */
	private void settings(String key) throws InterruptedException {
		activity = SettingsTest.start();
		SettingsTest.drawer(activity, activity.getString(R.string.settings));
		SettingsTest.tap((PreferenceFragment) SettingsTest.shown(activity), key);
	}

	/**
	 * Tapping the premium preference starts PremiumStateActivity by intent; the intent is checked
	 * and then run in its own controller.
	 */
	private ActivityController<PremiumStateActivity> premiumState() throws InterruptedException {
		settings("user_status_premium");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PremiumStateActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PremiumStateActivity.class, intent).setup();
	}

	@Test
	public void loginLinksTheAccountAndAWrongPasswordShowsTheServersError() throws Exception {
		settings("user_account");
		assertTrue(SettingsTest.shown(activity) instanceof LoginFragment);
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("alice");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("wrong");
		activity.findViewById(R.id.button_register).performClick();
		// A wrong password shows the server's error message and leaves the account flag unset.
		assertEquals(activity.getString(R.string.local_login_error_402), dialogMessage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginFragment.HasNameAccount", false));

		// Without the reset, dialogMessage would return the error dialog at once instead of
		// waiting for the next one.
		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("bob");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("builder");
		activity.findViewById(R.id.button_register).performClick();
		assertEquals(activity.getString(R.string.local_login_success), dialogMessage());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoginFragment.HasNameAccount", false));
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(activity).getString("LoginFragment.Username", ""));
		waitForServer();
		// Logging in links the account but does not make it premium.
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void aRefusedAccountsPermissionClosesOnlyTheLogin() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		settings("user_account");
		((EditText) activity.findViewById(R.id.editTextUsername)).setText("bob");
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("builder");
		activity.findViewById(R.id.button_register).performClick();
		// The positive button of the explanation dialog leads to the permission request, which is
		// only issued once the looper has been drained.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The login uses request code 254; the premium state uses 128.
		assertEquals(254, request.requestCode);

		// the system's permission screen: refused, and the settings come back to the front
		activity.onRequestPermissionsResult(254, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		// Pausing and resuming stands for coming back from the system's permission screen. After
		// that the settings list must be shown again while the activity stays open.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		SettingsTest.waitFor(() -> SettingsTest.shown(activity) instanceof PreferenceFragment);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void premiumStateShowsNotPremiumAndDisconnectsTheDevice() throws Exception {
		final List<ServiceResponse> replies = new CopyOnWriteArrayList<ServiceResponse>();
		// Links the account on the server before the screen opens. Replies arrive on another
		// thread, so they are collected in a CopyOnWriteArrayList.
		UserAuth.getInstance().transferAccountToUser((o, r) -> replies.add((ServiceResponse) r), "bob", "builder", account);
		AppState.waitFor(() -> replies.size() == 1, 1);
		// The preferences are left as a successful login would leave them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("LoginFragment.HasNameAccount", true)
				.putString("LoginFragment.Username", "bob").putString("LoginFragment.Password", "builder").commit();

		PremiumStateActivity state = premiumState().get();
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
		// Disconnecting removes the account flag itself, not just sets it to false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(state).contains("LoginFragment.HasNameAccount"));
		// the server no longer links the account to the user
		UserAuth.getInstance().isAccountAssignedToUser((o, r) -> replies.add((ServiceResponse) r), account, "bob", "builder");
		AppState.waitFor(() -> replies.size() == 2, 1);
		assertEquals("assigned", replies.get(1).getMethod());
		assertTrue(replies.get(1).getResponse().contains(">0<"));
	}

	@Test
	public void anUnknownUserAnswerAfterThePremiumStateClosedStillUnlinksTheAccount() throws Exception {
		// Only the flag is set, with no name or password, and the activity is built without an
		// intent.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("LoginFragment.HasNameAccount", true).commit();
		ActivityController<PremiumStateActivity> controller = Robolectric.buildActivity(PremiumStateActivity.class).setup();
		waitForServer();
		// The fragment is kept beyond the destroy so that a late reply can be delivered to it.
		PremiumStateFragment screen = (PremiumStateFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		controller.pause().stop().destroy();
		// the server's answer to a password it does not take comes after the screen closed
		UserAuth.getInstance().isAccountAssignedToUser(screen, account, "bob", "old");
		waitForServer();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("LoginFragment.HasNameAccount"));
	}

	@Test
	public void theAccountsPermissionIsAskedForAndAGrantStartsTheAuthorisation() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
		ActivityController<PremiumStateActivity> controller = premiumState();
		PremiumStateActivity state = controller.get();
		// The message starts with the authorisation text formatted with the app name.
		assertTrue(dialogMessage().startsWith(String.format(state.getString(R.string.permissions_infotext_authorisation), state.getString(R.string.app_name))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(state).getLastRequestedPermission();
		assertEquals(128, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.GET_ACCOUNTS }, request.requestedPermissions);
		// "maxForecastImages" is absent until the server's answer has been applied, so its
		// appearance later marks that answer.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(state).contains("maxForecastImages"));

		// the system's permission screen: granted, and the premium state comes back to the front
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		state.onRequestPermissionsResult(128, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// pause().resume() stands for coming back from the system's permission screen after the
		// grant.
		controller.pause().resume();
		// the server's answer to the authorisation of the phone's account is applied
		AppState.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(state).contains("maxForecastImages"), 1);
		assertFalse(state.isFinishing());
		assertFalse(Settings.getInstance().isPremium());
	}

	@Test
	public void anEmptyCodeShakesAndACodeIsSentAndRefused() throws Exception {
		settings("redeem_code");
		assertTrue(SettingsTest.shown(activity) instanceof RedeemFragment);
		EditText code = (EditText) activity.findViewById(R.id.codeEditText);
		// Sending an empty code sets an animation on the field and opens no dialog.
		code.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertNotNull(code.getAnimation());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		code.setText("SPRING2025");
		code.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The progress holder is visible while the request is pending and hidden again once the
		// refusal dialog is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
		assertEquals(activity.getString(R.string.contest_unuccessful_message), dialogMessage());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
		assertFalse(Settings.getInstance().isPremium());

		// an answer that comes after the user left the screen is dropped
		RedeemFragment screen = (RedeemFragment) SettingsTest.shown(activity);
		// Popping the back stack removes the code screen. A blank reply delivered to it afterwards
		// must open no dialog.
		activity.getSupportFragmentManager().popBackStackImmediate();
		ShadowAlertDialog.reset();
		screen.update(UserAuth.getInstance(), new ServiceResponse());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
