/*
 * Shows a single WebViewFragment over the whole screen, built from intent extras, either loading a
 * URL or showing given content under a title. onCreate reads the extras and installs the fragment,
 * onAttachFragment keeps a reference to it, and onKeyDown uses that reference to step back through
 * the page history when the BACKSTACK extra is true, otherwise the back key closes the activity.
 * The up button in the action bar also closes it.
 */
package de.evveza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.WebViewFragment;

public class WebViewActivity extends AlertsProActivity {

	/**
	 * False unless the intent carries the BACKSTACK extra.
	 */
	private boolean useBackstack = false;
	/**
	 * Set by onAttachFragment and null until a WebViewFragment is attached, which happens after
	 * onCreate because the fragment commit is asynchronous.
	 */
	private WebViewFragment webViewFragment;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = null;
		String title = null;
		String content = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("WebViewActivity.URL"))
				url = (String) bundle.get("WebViewActivity.URL");
			if (bundle.containsKey("WebViewActivity.CONTENT"))
				content = (String) bundle.get("WebViewActivity.CONTENT");
			if (bundle.containsKey("WebViewActivity.TITLE"))
				title = (String) bundle.get("WebViewActivity.TITLE");
			if (bundle.containsKey("WebViewActivity.BACKSTACK"))
				useBackstack = bundle.getBoolean("WebViewActivity.BACKSTACK");
		}

		// The title is required in both branches; without it no fragment is added and the screen
		// stays empty.
		if (url != null && title != null) {
			initFragment(WebViewFragment.newInstance(url, title));
		}
		// If both URL and content are given, both transactions run in order on the same container,
		// so the content fragment replaces the URL one.
		if (content != null && title != null) {
			initFragment(WebViewFragment.newContentInstance(title, content));
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Replacing android.R.id.content makes the fragment the whole content view; commit() only
	 * schedules the change, so the fragment is not attached yet when this returns.
	 */
	protected void initFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.content, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof WebViewFragment) {
			webViewFragment = (WebViewFragment) fragment;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true, so the framework's default back handling never runs for the
		// back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// with backstack enabled, go back in the web view history first
			if (useBackstack && webViewFragment != null) {
				// A false result ends the activity, so pressing back when there is no earlier page
				// closes it.
				if (!webViewFragment.goBackIfYouCan()) {
					finish();
				}
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
