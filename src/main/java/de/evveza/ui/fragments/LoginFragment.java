/*
 * Login form that transfers the current device account to a named user account through UserAuth.
 * Buttons open register, password or username web pages, and the register button or the keyboard's
 * send action runs doRegister. Depending on the Android version, doRegister first picks an
 * account, asks for consent or asks for the GET_ACCOUNTS permission before register() validates
 * the fields and starts the transfer with this fragment as observer. update() parses the XML reply
 * and shows a dialog. On success or code 403 it records that a named account exists and starts the
 * premium authorisation. Username and password go to the default SharedPreferences on every pause
 * and are read back on resume. A denied permission sets an argument flag that makes the next
 * onResume close the fragment.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;
import de.evveza.LoginActivity;
import de.evveza.WebViewActivity;
import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.ChooseGoogleAccountActivity;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.SendingPersonalDataInfoForOldAndroidVersionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.w3c.dom.Document;

public class LoginFragment extends AlertsProPermissionFragment implements Observer {

    /**
     * A single permission set holding GET_ACCOUNTS; permissionsResult checks grants against this
     * same list.
     */
    private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_CONTACTS = new ArrayList<>(Collections.singletonList(new PermissionRequestHelper.PermissionSet(Manifest.permission.GET_ACCOUNTS,"")));


    /**
     * The inflated root; most methods look up their views through it and assume onCreateView has
     * run.
     */
    private View v;
    private AlertsProUrlBuilder builder;

    public LoginFragment() {
    }

    /**
     * Instances must come from here: onResume reads the "LoginFragment.was.permission.ask254"
     * argument without a null check, and this seeds it with false.
     */
    public static LoginFragment getInstance(){
        LoginFragment ret = new LoginFragment();

        Bundle bdl = new Bundle();
        bdl.putBoolean("LoginFragment.was.permission.ask254",false);
        ret.setArguments(bdl);

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);


        v = inflater.inflate(R.layout.login_fragment, container, false);

        if (v != null) {

            // Holds the application context and supplies the register, password and login page
            // URLs used by the buttons below.
            builder = new AlertsProUrlBuilder(getActivity().getApplicationContext());


            if ( Settings.getInstance().hasBackgroundColor()) {
                View view = v.findViewById(R.id.login_parent);
                if (view!=null)
                    view.setBackgroundColor(Settings.getInstance().getBackgroundColor());
            }

            Button btn = (Button) v.findViewById(R.id.button_register);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doRegister();
                    }
                });
            }

            btn = (Button) v.findViewById(R.id.button_google_account);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Without an account name on the device the user is sent to add one;
                        // otherwise the register web page opens.
                        if (AlertsProUrlBuilder.getAccountName(getActivity().getApplicationContext()) == null)
                            startAccountInput();
                        else {
                            final Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("WebViewActivity.URL", builder.registerPage());
                            intent.putExtra("WebViewActivity.TITLE", getString(R.string.local_web_page_register));
                            startActivity(intent);
                        }
                    }
                });
            }

            btn = (Button) v.findViewById(R.id.button_forgot_password);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("WebViewActivity.URL", builder.passwordPage());
                        intent.putExtra("WebViewActivity.TITLE", getString(R.string.local_web_page_password));
                        startActivity(intent);

                    }
                });
            }

            btn = (Button) v.findViewById(R.id.button_forgot_username);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        // The "forgot username" button opens the builder's login page URL.
                        intent.putExtra("WebViewActivity.URL", builder.loginPage());
                        intent.putExtra("WebViewActivity.TITLE", getString(R.string.local_web_page_username));
                        startActivity(intent);
                    }
                });
            }

            final EditText passwordField = (EditText) v.findViewById(R.id.editTextPassword);
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    // IME_NULL covers the hardware enter key as well as the send action; returning
                    // false lets the default editor handling run too.
                    if (actionId == EditorInfo.IME_ACTION_SEND ||
                            actionId == EditorInfo.IME_NULL) {
                        doRegister();

                        // Here v is the fragment's root view, not a listener parameter; the
                        // keyboard is hidden after registration is started.
                        EditText passwordEditText = (EditText) v.findViewById(R.id.editTextPassword);
                        if (passwordEditText != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                        }
                    }

                    return false;
                }
            });
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                FragmentActivity activity = getActivity();
                activity.getSupportFragmentManager().popBackStack();

                ret = true;
            } break;
            default:
                ret = super.onOptionsItemSelected(item);

        }
        return ret;
    }

    /**
     * Does nothing unless hosted by an AlertsProActivity. Three paths by platform: O and newer
     * when the app targets O or higher; below M; and every other version from M on, which includes
     * O devices when the app does not target O.
     */
    synchronized void doRegister() {
        if (getActivity() instanceof AlertsProActivity){

            final AlertsProActivity alertsProActivity = (AlertsProActivity) getActivity();

            final PermissionRequestHelper.LinkBundle linkBundle = new PermissionRequestHelper.LinkBundle(
                    AlertsProUrlBuilder.privatePolicy(),
                    getString(R.string.accept_terms),
                    getString(R.string.terms_of_use));

            // On this path no runtime permission is requested; when no account name is stored,
            // ChooseGoogleAccountActivity is started with request code 138 instead of registering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AlertsProApplication.isTargetingAndroid_O_orHigher()) {

                String accountName = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());

                if (accountName == null) {
                    final Intent i = new Intent(getActivity(), ChooseGoogleAccountActivity.class);
                    startActivityForResult(i, 138);
                }else {
                    register();
                }

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below M the user's consent to sending personal data is asked once through the
                // helper; cancelling closes this fragment, accepting registers.
                if (!SendingPersonalDataInfoForOldAndroidVersionHelper.UserAgreeSendingPersonalData()) {
                    SendingPersonalDataInfoForOldAndroidVersionHelper.start(
                            getActivity(),
                            new SendingPersonalDataInfoForOldAndroidVersionHelper.SendingPersonalDataInfoForOldAndroidVersionListener() {
                                @Override
                                public void onOK() {
                                    register();
                                }

                                @Override
                                public void onCancel() {
                                    ((AlertsProActivity)getActivity()).closeCurrentFragment();
                                }
                            });
                }
                else {
                    register();
                }
            } else {
                // register() runs here only when permissionRequest returns true; otherwise
                // registration resumes through permissionsResult with request code 254, which
                // calls doRegister again.
                if (alertsProActivity.permissionRequest(NEEDED_PERMISSIONS_CONTACTS, 254,
                        String.format(Locale.getDefault(), getString(R.string.mailadd_permission_text), getString(R.string.app_name)),
                        this, linkBundle))
                    register();
            }
        }
    }

    /**
     * Skipped entirely while UserAuth reports an operation in progress, so repeated taps start no
     * second transfer. Empty fields only trigger the shake in checkEntries and send nothing.
     */
    private void register() {

        final UserAuth uauth = UserAuth.getInstance();
        if (!uauth.inOperation()) {

            if (AlertsProUrlBuilder.getAccountName(getActivity().getApplicationContext()) == null)
                startAccountInput();
            else {
                if (checkEntries())
                    uauth.transferAccountToUser(this,
                            ((EditText) v.findViewById(R.id.editTextUsername)).getText().toString(),
                            ((EditText) v.findViewById(R.id.editTextPassword)).getText().toString(),
                            AlertsProUrlBuilder.getAccountName(getActivity().getBaseContext()));

                Log.v("LoginFragment", "isOperation " + uauth.inOperationCount());

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar in this layout is installed as the action bar only when hosted by
        // LoginActivity.
        final Toolbar mActionBarToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if (mActionBarToolbar != null && getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
            mActionBarToolbar.setVisibility(View.VISIBLE);
        }

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(R.string.local_login_subtitle);
            }
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // read entries from preferences
        ((EditText) v.findViewById(R.id.editTextUsername)).setText(preferences.getString("LoginFragment.Username", ""));
        ((EditText) v.findViewById(R.id.editTextPassword)).setText(preferences.getString("LoginFragment.Password", ""));

        // Run on each resume so the button follows the current premium state in Settings.
        updateCreateAccountButton();

        // The flag is cleared before closing, so the fragment is closed once per denial.
        if(getArguments().getBoolean("LoginFragment.was.permission.ask254")){
            getArguments().putBoolean("LoginFragment.was.permission.ask254",false);
            ((AlertsProActivity)getActivity()).closeCurrentFragment();
        }
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden through the root view's window token before super.onDestroy();
        // when v is null this step is skipped.
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && v != null)
            imm.hideSoftInputFromWindow(v.
                    getWindowToken(), 0);

        super.onDestroy();
    }

    /**
     * The account-creation button is shown only for premium users and removed from layout
     * otherwise.
     */
    void updateCreateAccountButton() {
        final Button b = (Button) v.findViewById(R.id.button_google_account);
        if (b != null)
            b.setVisibility(Settings.getInstance().isPremium() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the typed fields across leaving and returning to this
        // screen.
        saveEntries();
    }

    /**
     * First tries the account setup activity of the com.google.android.gsf package; when that
     * activity is missing, it opens a market search for this app's package; if that also fails,
     * nothing happens.
     */
    void startAccountInput() {
        try {
            final Intent intent = new Intent();
            intent.setClassName("com.google.android.gsf", "com.google.android.gsf.login.AccountIntroActivity");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try
            {
                final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search_fragment?q=pname:" + appPackageName));
                startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
            }
        }
    }

    void saveEntries() {
        // using preferences to store the strings - not secure enough
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        // apply() writes in the background, so a read right after may still see the old values in
        // storage, while the in-memory preferences already hold the new ones.
        final SharedPreferences.Editor e = preferences.edit();
        if (e != null) {
            e.putString("LoginFragment.Username", ((EditText) v.findViewById(R.id.editTextUsername)).getText().toString());
            e.putString("LoginFragment.Password", ((EditText) v.findViewById(R.id.editTextPassword)).getText().toString());
            e.apply();
        }
    }

    /**
     * The username is checked first and the password only when the username is not empty; the
     * first empty field gets focus and shakes. E.g. username "a" with an empty password focuses
     * and shakes the password field and returns false.
     */
    boolean checkEntries() {
        boolean ret = false;

        EditText e = (EditText) v.findViewById(R.id.editTextUsername);
        String username = e.getText().toString();
        if (username.length() == 0) {
            e.requestFocus();

            final Animation animShake = AnimationUtils.loadAnimation( getActivity().getApplicationContext(), R.anim.shake );
            e.startAnimation(animShake);

        } else {
            e = (EditText) v.findViewById(R.id.editTextPassword);
            final String password = e.getText().toString();
            if (password.length() == 0){
                e.requestFocus();

                final Animation animShake = AnimationUtils.loadAnimation( getActivity().getApplicationContext(), R.anim.shake );
                e.startAnimation(animShake);

            }else
                ret = true;
        }
        return ret;
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Only ServiceResponse objects are handled; nothing is shown when the fragment is already
        // detached.
        if (data instanceof ServiceResponse) {
            if (getActivity() != null) {
                final ServiceResponse sr = (ServiceResponse) data;

                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                // A response can be handled by both the "transfer" and the "error" branch only if
                // its method matches both, which these equals checks rule out.
                if (sr.getMethod().equals("transfer")) {
                    Log.v("LoginFragment", "transfer " + sr.getResponse());

                    // The transfer reply is parsed with an XML declaration prepended, while the
                    // error reply below is parsed as it arrives.
                    final Document document = UserAuth.getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sr.getResponse());
                    int code = 0;
                    try {
                        code = Integer.parseInt(UserAuth.getValueAttributes(document, "transfer", "code"));
                    } catch (NumberFormatException e) {
                        Log.e("LoginFragment", "NumberFormatException " + e.getMessage());
                    }
                    // When the code attribute is not an integer, code stays 0, and the dialog then
                    // shows only its title.
                    final int cd = code;

                    // The stored user id is reset after every transfer reply, whatever its code.
                    UserAuth.getInstance().resetUserId();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            alert.setTitle(LoginFragment.this.getString(R.string.local_alert));
                            // Code 1 and code 403 both set "LoginFragment.HasNameAccount" and
                            // start the premium authorisation; only code 1 also saves the typed
                            // username and password. The transfer dialog has no button of its own.
                            if (cd == 1) {
                                alert.setMessage(LoginFragment.this.getString(R.string.local_login_success));
                                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                final SharedPreferences.Editor e = preferences.edit();
                                e.putBoolean("LoginFragment.HasNameAccount", true);
                                e.apply();

                                saveEntries();
                                PremiumStateFragment.startAuthorisation(getActivity().getApplicationContext(), new PremiumStateFragment.PremiumObserver(getActivity().getApplicationContext()));
                            } else if (cd == 403) {
                                alert.setMessage(LoginFragment.this.getString(R.string.local_login_warning));

                                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                final SharedPreferences.Editor e = preferences.edit();
                                e.putBoolean("LoginFragment.HasNameAccount", true);
                                e.apply();

                                PremiumStateFragment.startAuthorisation(getActivity().getApplicationContext(), new PremiumStateFragment.PremiumObserver(getActivity().getApplicationContext()));

                            }
                            alert.show();
                        }
                    });
                }

                if (sr.getMethod().equals("error")) {
                    Log.v("LoginFragment", "error " + sr.getResponse());

                    final Document document = UserAuth.getDocument(sr.getResponse());
                    int code = 0;
                    try {
                        code = Integer.parseInt(UserAuth.getValueAttributes(document, "error", "code"));
                    } catch (NumberFormatException e) {
                        Log.v("LoginFragment", "NumberFormatException " + e.getMessage());
                    }

                    final int cd = code;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            alert.setTitle(LoginFragment.this.getString(R.string.local_warning));
                            // Codes 402, 404 and 405 get their own messages; any other code shows
                            // the warning title with only the OK button.
                            if (cd == 402) {
                                alert.setMessage(LoginFragment.this.getString(R.string.local_login_error_402));
                            } else if (cd == 404) {
                                alert.setMessage(LoginFragment.this.getString(R.string.local_login_error_404));
                            } else if (cd == 405) {
                                alert.setMessage(LoginFragment.this.getString(R.string.local_login_error_405));
                            }

                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void permissionDenied(int requestCode) {
        if(requestCode==254 && getArguments()!=null){
            // onResume() closes the fragment when this flag is set
            getArguments().putBoolean("LoginFragment.was.permission.ask254",true);
        }
    }

    @Override
    public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 254: {

                // When every needed permission is granted, doRegister runs again one second later
                // on this thread's Looper; otherwise the denial path sets the close flag for
                // onResume.
                if(PermissionRequestHelper.evaluateResult(permissions, grantResults, NEEDED_PERMISSIONS_CONTACTS))
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doRegister();
                        }
                    }, 1000);
                }
                else{
                    permissionDenied(254);
                }
                // True marks request code 254 as handled; any other code returns false.
                return true;
            }
        }
        return false;
    }

    @Override
    public void permissionsRequestAborted(int requestCode) {

    }
}
