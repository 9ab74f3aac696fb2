/*
 * Hosts a SearchByNameFragment as the whole content view and shows an Up button that closes the
 * activity. The fragment is built from optional intent extras for prefilled text, an empty
 * favourites list, keeping the search field open and the calling screen.
 */
package de.evveza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.evveza.model.AlertsProActivity;
import de.evveza.ui.fragments.SearchByNameFragment;

public class SearchByNameActivity extends AlertsProActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fragment newFragment;
		
		// With no extras bundle the default factory is used. With a bundle, each missing key keeps
		// its default of null or false.
		Bundle bndl = getIntent().getExtras(); 
		if (bndl != null) {
			String preFilledSearchText = null;
			boolean startWithEmptyFavList = false;
			boolean holdOpenSearchFiled = false;
			String comeFrom = null;
			
			if (bndl.containsKey("com.mg.alerstpro.SearchByNameActivity.search.text")) {
				preFilledSearchText = bndl.getString("com.mg.alerstpro.SearchByNameActivity.search.text");
			}
			if (bndl.containsKey("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start")) {
				startWithEmptyFavList = bndl.getBoolean("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start");
			}
			if (bndl.containsKey("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open")) {
				holdOpenSearchFiled = bndl.getBoolean("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open");
			}
			if (bndl.containsKey("com.mg.alerstpro.SearchByNameActivity.come.from")) {
				comeFrom = bndl.getString("com.mg.alerstpro.SearchByNameActivity.come.from");
			}
			// All four values go to the factory even when only some keys were present.
			newFragment = SearchByNameFragment.newInstance(preFilledSearchText, startWithEmptyFavList, holdOpenSearchFiled, comeFrom);
		} else {
			newFragment = SearchByNameFragment.newInstance();
		}

		// Runs on every onCreate, re-creation included, and replaces whatever is in the content
		// view.
		initFragment(newFragment);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * commit throws IllegalStateException once state has been saved, so this suits calls from
	 * onCreate.
	 */
	protected void initFragment(final Fragment f) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.content, f);
		fragmentTransaction.commit();
	}
	
	/**
	 * Up/Home finishes the activity; other items go to the superclass.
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
