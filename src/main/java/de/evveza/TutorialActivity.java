/*
 * Runs an onboarding pager that the user can page through only with buttons or the Back key, with
 * pages chosen by the device country. The activity keeps the ordered list of page layouts, which
 * sizes both the pager adapter and the page indicator. It also records whether the user ever moved
 * forward; if not, onDestroy writes default auto location and push preferences, then logs whether
 * the tutorial ended on its last page. Each page is a TutorialFragment built from one layout id.
 * The fragment binds checkboxes to stored preferences, opens name search, and runs the location
 * permission request, whose callbacks all use request code 72.
 */
package de.evveza;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mg.framework.talnelio.model.Settings;

import de.evveza.model.AlertsProActivity;
import de.evveza.model.AlertsProPermissionFragment;
import de.evveza.tools.PermissionRequestHelper;
import de.evveza.ui.fragments.PreferenceFragment;
import de.evveza.ui.fragments.PushSettingsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TutorialActivity extends AlertsProActivity {

	private ViewPager viewPager;
	/**
	 * Order in this list is page order. It must be complete before PagerAdapter is constructed,
	 * because the adapter fixes its array length from the list size at that moment.
	 */
	private List<Integer> pageLayoutIds = new ArrayList<Integer>();
	/**
	 * Set by page_forward and kept across recreation in the instance state bundle. onDestroy
	 * writes default preferences only while it is false.
	 */
	private boolean userWasOnSecondPage = false;
	/**
	 * Set by the fragment's auto location checkbox listener and read by the fragment when it
	 * inflates the permission page. It lives only in this activity instance and is not written to
	 * the bundle.
	 */
	private boolean autoLocationPrefSetByUser = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set autolocationpref default to false; a tutorial recreated (e.g. on rotation) keeps
		// what the user chose
		if (savedInstanceState == null) {
			PreferenceFragment.setWantAutoLocation(getApplicationContext(), false);
		} else {
			// On recreation the auto location preference is left alone and only the
			// forward-navigation flag is restored.
			userWasOnSecondPage = savedInstanceState.getBoolean("TutorialActivity.userWasOnSecondPage");
		}

		//add layout resource ids here
		pageLayoutIds.add(R.layout.page_autolocation);
		pageLayoutIds.add(R.layout.page_autolocation_permission);
		pageLayoutIds.add(R.layout.page_search);
		// The country comes from the configuration locale and is compared case-insensitively, so
		// country "DE" or "de" gives four pages and any other country gives three.
		if(getApplicationContext().getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("DE")) {
			pageLayoutIds.add(R.layout.page_swr_push);
		}


		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_tutorial);


		viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
		if(viewPager != null) {
			// swallow touches so pages can only be changed with the buttons
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});

			// Created only after pageLayoutIds is filled, since the adapter sizes its fragment
			// array in its field initializer.
			viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

		}

		// Despite its id, this button steps back one page rather than closing.
		View c = findViewById(R.id.tutorial_btn_close);
		if(c != null) {
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					page_backward();
				}
			});
		}

		c = findViewById(R.id.tutorial_btn_skip);
		if(c != null) {
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					page_forward();
				}
			});
		}

		// Finishing goes through onDestroy, which logs cancel or finish depending on the page
		// shown at that time.
		c = findViewById(R.id.tutorial_btn_finished);
		if(c != null) {
			c.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		if(viewPager != null) {
			// Refreshes the counter and button states so a restored pager position is shown
			// correctly.
			updateIndicators(viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("TutorialActivity.userWasOnSecondPage", userWasOnSecondPage);
	}

	/**
	 * Returns false on the first page, which tells the Back key handler to finish the activity
	 * instead.
	 */
	private boolean page_backward() {
		if(viewPager != null) {
			int currentItem = viewPager.getCurrentItem();
			if (currentItem > 0) {
				viewPager.setCurrentItem(currentItem-1);
				updateIndicators(viewPager.getCurrentItem());
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves forward unless on the last index (size-1). For example, with three pages, going from
	 * index 0 to 1 sets userWasOnSecondPage; at index 2 nothing changes and false is returned.
	 */
	private boolean page_forward() {
		if(viewPager != null) {
			int currentItem = viewPager.getCurrentItem();
			if (currentItem < pageLayoutIds.size()-1) {
				viewPager.setCurrentItem(currentItem + 1);
				updateIndicators(viewPager.getCurrentItem());
				userWasOnSecondPage = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always consumes the event: it steps back one page, or closes the tutorial when
			// already on the first page.
			if(!page_backward())
				finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//the user did not visit the second page, so we need to enable autolocation and push here (default value on)
		if(!userWasOnSecondPage) {
			// Auto location is switched on by default only if coarse location permission was
			// already granted.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
				PreferenceFragment.setWantAutoLocation(getApplicationContext(), false);
			} else {
				PreferenceFragment.setWantAutoLocation(getApplicationContext(), true);
			}
			PushSettingsFragment.setPushNotificationDefaultEnabled(getApplicationContext(), true);
			PreferenceFragment.setSwrPushEnabled(getApplicationContext(), true);
		}

		if(viewPager != null) {
			// For example, with four pages, being destroyed on index 2 logs a cancel, while index
			// 3 logs a finish.
			if(viewPager.getCurrentItem() < pageLayoutIds.size()-1) {
				AnalyticsHelper.logFacebookTutorialEvent(true);
				AnalyticsHelper.sendAnalyticEvent("tutorial", "cancel");
			} else {
				AnalyticsHelper.logFacebookTutorialEvent(false);
				AnalyticsHelper.sendAnalyticEvent("tutorial", "finish");
			}
		}
	}

	/**
	 * For position 0 of 3 this shows "1" and "3", labels the finish button with the skip text in
	 * normal weight, hides the back button and shows the forward button. At position 2 it shows
	 * "3", uses the bold finished label and hides the forward button.
	 */
	private void updateIndicators(int currentPosition) {
		TextView t = (TextView)findViewById(R.id.tutorial_indicator_current);
		if(t != null) {
			t.setText(String.format(Locale.getDefault(),"%d", currentPosition + 1));
		}
		t = (TextView)findViewById(R.id.tutorial_indicator_total);
		if(t != null) {
			t.setText(String.format(Locale.getDefault(),"%d", pageLayoutIds.size()));
		}

		t = (TextView)findViewById(R.id.tutorial_btn_finished);
		if(t != null) {
			t.setTypeface(null, (currentPosition + 1 < pageLayoutIds.size()) ? Typeface.NORMAL : Typeface.BOLD);
			t.setText((currentPosition + 1 < pageLayoutIds.size()) ? getString(R.string.tutorial_skip) : getString(R.string.tutorial_finished));
		}

		View c = findViewById(R.id.tutorial_btn_close);
		if(c != null) c.setVisibility(currentPosition > 0 ? View.VISIBLE : View.GONE);

		c = findViewById(R.id.tutorial_btn_skip);
		if(c != null) c.setVisibility((currentPosition + 1 < pageLayoutIds.size()) ? View.VISIBLE : View.GONE);
	}

	private int getLayoutID(int pos) {
		// Positions past the list give 0, which the fragment treats as "no layout" and answers
		// with a null view.
		return (pos < pageLayoutIds.size()) ? pageLayoutIds.get(pos) : 0;
	}


	private class PagerAdapter extends FragmentStatePagerAdapter {

		private Fragment[] fragments = new Fragment[pageLayoutIds.size()];

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override

		public Fragment getItem(int position) {
			// Fragments are created lazily and cached per position; a position beyond the array
			// returns null.
			Fragment fragment = null;
			if(position < fragments.length) {
				if(fragments [position] == null) {
					fragments[position] = TutorialFragment.newInstance(getLayoutID(position));
				}
				fragment = fragments[position];
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return fragments.length;
		}
	}

	public static class TutorialFragment extends AlertsProPermissionFragment {

		/**
		 * A single permission paired with its rationale string. It is used both to issue the
		 * request and to evaluate the result.
		 */
		private static final List<PermissionRequestHelper.PermissionSet> NEEDED_PERMISSIONS_AUTOLOCATION      = new ArrayList<>(Collections.singletonList(new PermissionRequestHelper.PermissionSet(android.Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_location_needed)));

		private View rootView;
		/**
		 * 0 means no layout argument was supplied.
		 */
		private int layoutId = 0;

		private static TutorialFragment newInstance(int layoutId) {
			TutorialFragment ret = new TutorialFragment();
			Bundle bdl = new Bundle();
			// The layout id travels in the arguments bundle, so a fragment the framework recreates
			// still knows its page.
			bdl.putInt("TutorialFragment.page_layout_id", layoutId);
			ret.setArguments(bdl);
			return ret;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bdl = getArguments();
			if(bdl != null && bdl.containsKey("TutorialFragment.page_layout_id")) {
				layoutId = bdl.getInt("TutorialFragment.page_layout_id");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Reset on every call so that initAutoLocationCheckbox never binds to a view from an
			// earlier inflation.
			rootView = null;

			if(layoutId != 0) {
				rootView = inflater.inflate(layoutId, container, false);
				if(rootView != null) {
					switch (layoutId) {
						case R.layout.page_autolocation_permission:
							// Unless the user has already toggled the checkbox in this activity
							// instance, showing this page resets the preference to off and resets
							// favorites.
							if(getActivity() instanceof TutorialActivity && !((TutorialActivity)getActivity()).autoLocationPrefSetByUser) {
								disableAutoLocation();
							}
							initAutoLocationCheckbox();
							break;
						case R.layout.page_swr_push: {
							CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.cb_receive_swr_push);
							if (checkBox != null) {
								// The stored value is applied before the listener is attached, so
								// this initial setChecked writes nothing and sends no analytics
								// event.
								checkBox.setChecked(PreferenceFragment.swrPushEnabled(getActivity()));
								checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
										PreferenceFragment.setSwrPushEnabled(getActivity().getApplicationContext(), checked);
										AnalyticsHelper.sendAnalyticEvent("tutorial", "Enable/ disable severe weather report push", checked ? "enable" : "disable");
									}
								});
							}
						}
						break;
						case R.layout.page_search: {
							CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.cb_receive_push);
							if (checkBox != null) {
								// Same order as above: the stored default is shown before the
								// listener exists.
								checkBox.setChecked(PushSettingsFragment.isPushNotificationDefaultEnabled(getActivity().getApplicationContext()));
								checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
										PushSettingsFragment.setPushNotificationDefaultEnabled(getActivity().getApplicationContext(), checked);
										AnalyticsHelper.sendAnalyticEvent("tutorial", "Enable/ disable Push", checked ? "enable" : "disable");
									}
								});
							}
							View btn = rootView.findViewById(R.id.tutorial_btn_search);
							final EditText et = (EditText)rootView.findViewById(R.id.tutorial_edittext_search);
							// The button and the keyboard search action both hand the current text
							// to openSearch.
							if(btn != null && et != null) {
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										openSearch(et.getText().toString());
									}
								});

								et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

									@Override
									public boolean onEditorAction(TextView textView, int actionId,
									                              KeyEvent event) {
										boolean handled = false;
										// Only the IME search action is consumed; other actions
										// return false and keep their default handling.
										if (actionId == EditorInfo.IME_ACTION_SEARCH) {
											openSearch(et.getText().toString());
											handled = true;
										}
										return handled;
									}
								});
							}
						}
						break;
 					}
				}
			}
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Clears the search text whenever the page resumes, for example after returning from
			// the search screen.
			if(layoutId == R.layout.page_search && getView() != null) {
				EditText et = (EditText)getView().findViewById(R.id.tutorial_edittext_search);
				if(et != null) et.setText("");
			} else if (layoutId == R.layout.page_autolocation_permission) {
				// Re-syncs the checkbox with the stored preference, which permission callbacks may
				// have changed while the page was paused.
				initAutoLocationCheckbox();
			}
		}

		private void initAutoLocationCheckbox() {
			if(rootView != null) {
				CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.cb_enable_autolocation);
				if (checkBox != null) {
					checkBox.setChecked(PreferenceFragment.wantAutoLocation(getActivity().getApplicationContext()));
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

							if (checked) {
								// When the box is checked but permission is missing, the app
								// requests it instead of enabling. The checkbox stays checked
								// until permissionsResult or permissionDenied settles the
								// preference.
								if (getActivity() instanceof AlertsProActivity && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
									AlertsProActivity activity = (AlertsProActivity)getActivity();
									activity.permissionRequest(NEEDED_PERMISSIONS_AUTOLOCATION,
											72,
											String.format(java.util.Locale.getDefault(), getString(R.string.permission_info_information), getString(R.string.app_name)),
											TutorialFragment.this);
								} else  {
									enableAutoLocation();
								}
							} else {
								disableAutoLocation();
							}
							// Any toggle marks the choice as the user's, so reinflating the
							// permission page no longer resets it.
							if(getActivity() instanceof TutorialActivity) {
								((TutorialActivity)getActivity()).autoLocationPrefSetByUser = true;
							}
						}
					});
				}
			}
		}

		private void enableAutoLocation() {
			PreferenceFragment.setWantAutoLocation(getActivity().getApplicationContext(), true);
			Settings s = Settings.getInstance();
			// Favorites are reset whenever auto location changes; a null Settings instance is
			// skipped.
			if(s != null) s.resetFavorites();
			AnalyticsHelper.sendAnalyticEvent("tutorial", "Enable Autolocation");
		}

		private void disableAutoLocation() {
			PreferenceFragment.setWantAutoLocation(getActivity().getApplicationContext(), false);
			Settings s = Settings.getInstance();
			if(s != null) s.resetFavorites();
		}

		private void openSearch(String searchText) {
			AnalyticsHelper.sendAnalyticEvent("tutorial", "search");
			Intent i = new Intent(getActivity(), SearchByNameActivity.class);
			i.putExtra(
					// Indicate where I come from
					"com.mg.alerstpro.SearchByNameActivity.come.from",
					TutorialActivity.class.getSimpleName());
			// An empty or null text sends only the origin extra. Non-empty text also asks the
			// search screen to start with that query, an empty favourites list and the search
			// field kept open.
			if (searchText != null && !searchText.equals("")) {
				i.putExtra("com.mg.alerstpro.SearchByNameActivity.search.text", searchText);
				i.putExtra("com.mg.alerstpro.SearchByNameActivity.empty.fav.list.on.start", true);
				i.putExtra("com.mg.alerstpro.SearchByNameActivity.hold.search.field.open", true);
			}
			getActivity().startActivity(i);
		}

		@Override
		public void permissionDenied(int requestCode) {
			if(requestCode == 72) { //request to enable auto location on startup
				// After a denial the preference is forced off and the checkbox re-read, so it
				// unchecks.
				PreferenceFragment.setWantAutoLocation(getActivity().getApplicationContext(), false);
				initAutoLocationCheckbox();
			}
		}

		@Override
		public boolean permissionsResult(int requestCode, String[] permissions, int[] result) {
			boolean ok = false;
			switch (requestCode) {
				case 72: //request to enable auto location on startup
					// The grant outcome decides between enabling and disabling. Only request code
					// 72 is reported as handled.
					if (PermissionRequestHelper.evaluateResult(permissions, result, NEEDED_PERMISSIONS_AUTOLOCATION)) {
						enableAutoLocation();
					} else {
						disableAutoLocation();
					}
					ok = true;
					break;
			}
			return ok;
		}

		@Override
		public void permissionsRequestAborted(int requestCode) {
			if(requestCode == 72) {
				// An aborted request is handled the same way as a denial.
				permissionDenied(requestCode);
			}
		}
	}
}
