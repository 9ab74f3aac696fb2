package de.evveza;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.LoginFragment;

/**
 * Hosts the login screen on its own; the fragment puts its toolbar in as the action bar.
 */
public class LoginActivity extends AlertsProActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			initFragment(LoginFragment.getInstance());
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes the screen; the fragment's own handler only pops a back stack that is empty here
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
