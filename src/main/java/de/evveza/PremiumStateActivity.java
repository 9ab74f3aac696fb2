package de.evveza;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.PremiumStateFragment;

/**
 * Hosts the premium state screen on its own; the fragment puts its toolbar in as the action bar.
 */
public class PremiumStateActivity extends AlertsProActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			initFragment(PremiumStateFragment.getInstance());
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes the screen
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
