/*
 * Lets the user type a redeem code, sends it through UserAuth and shows the outcome in a dialog,
 * and before that makes sure the app can get at a user account. The fragment passes itself to
 * UserAuth.sendCode. update() handles a ServiceResponse, hides the progress bar that sendcode
 * showed and picks a success or failure dialog. onResume checks the account by platform level: it
 * opens an account chooser, asks for a runtime permission, or asks for consent to send personal
 * data. A boolean argument records a denied permission so the next onResume closes the fragment
 * instead of asking again.
 */
package de.evveza.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mg.alertspro.R;
import com.mg.framework.talnelio.domain.UserAuth;
import com.mg.framework.talnelio.model.ServiceResponse;

import de.evveza.AlertsProApplication;
import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;
import de.evveza.WebViewActivity;
import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.ChooseGoogleAccountActivity;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.tools.PremiumRemiderTools;
import de.evveza.tools.SendingPersonalDataInfoForOldAndroidVersionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class RedeemFragment extends AlertsProPermissionFragment implements Observer {

    /**
     * Root view from onCreateView. sendcode and update find the progress bar and code field
     * through it, so both need onCreateView to have run first.
     */
    private View v;
    /**
     * The one permission set asked for on the runtime-permission path. permissionsResult checks
     * the grant result against this same list under request code 222.
     */
    private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_CONTACTS = new ArrayList<>(
        Arrays.asList(
                new PermissionRequestHelper.PermissionSet(Manifest.permission.GET_ACCOUNTS, "")
        ));


    /**
     * Puts the denial flag in the arguments as false. onResume and permissionDenied only read or
     * write the flag when getArguments() is non-null, so a fragment made without this factory
     * never closes itself after a denial.
     */
    public static RedeemFragment getInstance() {
        RedeemFragment ret = new RedeemFragment();
        Bundle bdl = new Bundle();
        bdl.putBoolean("RedeemFragment.was.permission.ask222", false);
        ret.setArguments(bdl);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        v = inflater.inflate(R.layout.fragment_redeem, container, false);
        if (v != null) {
            Log.v("RedeemFragment", "onCreateView()");
            TextView textview = (TextView) v.findViewById(R.id.redeem_conditions);
            // Underlines the whole conditions text so it looks like a link. A tap opens the
            // promotion page through conditions().
            SpannableString content = new SpannableString(getText(R.string.redeem_button_conditions));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textview.setText(content);
            textview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    conditions();
                }
            });
            EditText code = (EditText)v.findViewById(R.id.codeEditText);
            final EditText editText = code;
            if (code != null) {
                code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        // IME_ACTION_SEND comes from the keyboard's send button and IME_NULL from
                        // a hardware Enter key. Both send the current text and then hide the soft
                        // keyboard.
                        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                            String codeStr = editText.getText().toString();
                            sendcode(codeStr);
                            EditText e = (EditText)v.findViewById(R.id.codeEditText);
                            if (e != null) {
                                InputMethodManager inputManager = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(e.getWindowToken(), 0);
                            }
                        }
                        // Returning false reports the action as not consumed, so the framework may
                        // still apply its default handling.
                        return false;
                    }
                });
            }
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The action bar up arrow (home) pops this fragment off the back stack. Any other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(R.string.menu_redeem);
            }
        }

        // permissionDenied(222) set this flag. Clearing it before closing means only one resume is
        // consumed, and a later fresh visit asks again.
        if (getArguments() != null && getArguments().getBoolean("RedeemFragment.was.permission.ask222")) {
            getArguments().putBoolean("RedeemFragment.was.permission.ask222", false);
            ((AlertsProActivity) getActivity()).closeCurrentFragment();
        } else
        if (getActivity() instanceof AlertsProActivity) {
            // On O or newer, and only when the app targets O, an account name is needed. Otherwise
            // M and newer use the GET_ACCOUNTS runtime permission, and older platforms use a
            // consent dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AlertsProApplication.isTargetingAndroid_O_orHigher()) {
                String account = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
                if (account == null) {
                    // nastavit uzivatele
                    Intent i = new Intent(getActivity(), ChooseGoogleAccountActivity.class);
                    // onActivityResult picks up the result under the same request code, 138.
                    startActivityForResult(i, 138);
                }
            } else {
                // This also covers O and newer devices when the app does not target O. The
                // callbacks come back to this fragment through permissionsResult, permissionDenied
                // or permissionsRequestAborted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //
                    // M a vyse obecne musi pouzivat runtime permission, tedy kontakty
                    //
                    PermissionRequestHelper.LinkBundle linkBundle = 
                        new PermissionRequestHelper.LinkBundle(AlertsProUrlBuilder.privatePolicy(),
                                                               getString(R.string.galleryFragment_prikazy_gps_poloha_bezi_stale),
                                                               getString(R.string.accordingtogpsprivacypolicy));
                    ((AlertsProActivity) getActivity()).permissionRequest(NEEDED_PERMISSIONS_CONTACTS,
                            222,
                            String.format(Locale.getDefault(), getString(R.string.permission_using_the_app), getString(R.string.app_name)),
                            this, linkBundle);
                } else {
                    //
                    // below M: ask the user whether personal data may be sent
                    //
                    if (!SendingPersonalDataInfoForOldAndroidVersionHelper.UserAgreeSendingPersonalData()) {
                        // The dialog appears only while the user has not agreed yet. OK keeps the
                        // fragment open and Cancel closes it.
                        SendingPersonalDataInfoForOldAndroidVersionHelper.start(
                                                    getActivity(),
                                                    new SendingPersonalDataInfoForOldAndroidVersionHelper.SendingPersonalDataInfoForOldAndroidVersionListener() {

                            @Override
                            public void onOK() {
                                //
                                // neni co resit
                                //
                            }

                            @Override
                            public void onCancel() {
                                //
                                // close fragment, the user declined
                                //
                                ((AlertsProActivity)getActivity()).closeCurrentFragment();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The account is read again from storage instead of from the result intent. If it is still
        // null, permissionDenied(128) runs; since 128 is not 222, the argument flag stays
        // unchanged and only the back stack is popped.
        switch (requestCode) {
            case 138:
                String account = AlertsProUrlBuilder.getAccountName(getContext().getApplicationContext());
                if (account == null) {
                    // still no account chosen
                    permissionDenied(128);
                } else {
                    (new Handler()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                        }
                    }, 500);
                }
                break;
            default:
                // Request codes other than the chooser's go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Synchronized on the fragment, and also skipped (logged as ABORT) while UserAuth reports an
     * operation in progress, so a second submit during a running send does nothing. An empty code
     * sends nothing and instead focuses and shakes the field.
     */
    private synchronized void sendcode(String code) {
        Log.v("RedeemFragment", "SYNCHRONIZED sendcode - BEGIN");

        UserAuth fa = UserAuth.getInstance();
        if (fa != null && !fa.inOperation()) {
            if (code.length() > 0) {
                final View progressBar = v.findViewById(R.id.progressBarHolder);
                // The progress bar stays visible until update() hides it after the response
                // arrives.
                progressBar.setVisibility(View.VISIBLE);
                // The account name comes from the same AlertsProUrlBuilder lookup that onResume
                // and onActivityResult use.
                UserAuth.getInstance().sendCode(this, code, getActivity().getPackageName(), AlertsProUrlBuilder.getAccountName(getActivity().getBaseContext()));
            } else {
                EditText e = (EditText) v.findViewById(R.id.codeEditText);
                e.requestFocus();
                Animation shake = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.error_shake);
                e.startAnimation(shake);
            }
            Log.v("RedeemFragment", "SYNCHRONIZED sendcode - END");
        } else {
            Log.v("RedeemFragment", "SYNCHRONIZED sendcode - ABORT");
        }
    }

    private void conditions() {
        // Opens the promotion page in WebViewActivity, with the conditions label as its title.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("WebViewActivity.URL", AlertsProUrlBuilder.promotionPage());
        intent.putExtra("WebViewActivity.TITLE", getString(R.string.redeem_button_conditions));
        startActivity(intent);
    }

    @Override
    public void update(Observable observable, final Object obj) {
        // Other notification types are ignored. If the fragment has no activity, nothing is shown
        // and the progress bar is left as it was.
        if (obj instanceof ServiceResponse) {
            final ServiceResponse sr = (ServiceResponse) obj;
            if (getActivity() != null) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                // Hiding the bar and showing the dialog go through runOnUiThread, so view work
                // happens on the main thread whichever thread calls update.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final View progressBar = v.findViewById(R.id.progressBarHolder);
                        progressBar.setVisibility(View.GONE);
                        // There are three outcomes. A method of "error" means the code could not
                        // be sent. A non-empty response string means success. Anything else is
                        // treated as a rejected code, and its response code is logged.
                        if (sr.getMethod().equals("error")) {
                            alert.setTitle(getString(R.string.contest_unable_to_send_title)); 
                            alert.setMessage(getString(R.string.contest_unable_to_send_message));
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                        } else if (sr.getResponse() != null && sr.getResponse().length() >= 1) {
                            // A successful redeem removes the premium reminder from the default
                            // shared preferences before the dialog shows.
                            PremiumRemiderTools.removeReminder(PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()));
                            alert.setTitle(getString(R.string.contest_successful_title));
                            alert.setMessage(RedeemFragment.this.getString(R.string.contest_successful_message));
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // nacteme si novy premium state
                                    PremiumStateFragment.startAuthorisation(getActivity().getApplicationContext(),
                                            new PremiumStateFragment.PremiumObserver(getActivity().getApplicationContext()));
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    dialog.cancel();
                                }
                            });
                        } else {
                            Log.v("RedeemFragment", "error code " + sr.getResponseCode());
                            alert.setTitle(getString(R.string.contest_unable_to_send_title));
                            alert.setMessage(getString(R.string.contest_unuccessful_message));
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                        }
                        // The user can also dismiss the dialog with back. On the success path that
                        // skips the OK handler, so the fragment stays open.
                        alert.setCancelable(true);
                        alert.show();
                    }
                });
            }
        }
    }

    @Override
    public void permissionDenied(int permissionRequestId) {
        // Only a denial of the contacts request sets the flag that makes the next onResume close
        // the fragment. Every call pops the back stack.
        if (permissionRequestId == 222 && getArguments() != null) {
            getArguments().putBoolean("RedeemFragment.was.permission.ask222", true);
        }

        if (getActivity().getSupportFragmentManager() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Returns true if the request code was handled by this fragment.
     */
    @Override
    public boolean permissionsResult(int requestCode, String[] grantedPermissions, int[] grantedResults) {
        // Only request code 222 is claimed. A result that PermissionRequestHelper rejects for
        // NEEDED_PERMISSIONS_CONTACTS goes down the same path as an explicit denial.
        boolean ret = false;
        switch (requestCode) {
            case 222:
                ret = true;
                if (!PermissionRequestHelper.evaluateResult(grantedPermissions, grantedResults, NEEDED_PERMISSIONS_CONTACTS)) {
                    permissionDenied(222);
                }
                break;
        }
        return ret;
    }

    @Override
    public void permissionsRequestAborted(int permissionRequestId) {
        // An aborted request closes the fragment without setting the denial flag.
        if (getActivity() instanceof AlertsProActivity) {
            ((AlertsProActivity)getActivity()).closeCurrentFragment();
        }
    }

}
