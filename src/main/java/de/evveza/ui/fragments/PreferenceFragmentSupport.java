/*
 * Shows framework preference screens inside a support fragment. onCreate builds a
 * PreferenceManager through its hidden constructor, and lifecycle calls (stop, destroy, activity
 * results) are passed on to its hidden dispatch methods by reflection. The view is a bare
 * ListView, and the screen is bound to it once the activity exists and again whenever
 * addPreferencesFromResource installs a new screen. If the constructor cannot be reached, the
 * manager stays null, every reflective call returns null and no preferences are bound.
 */
package de.evveza.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.evveza.Log;
import de.evveza.model.AlertsProPermissionFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support fragment that shows the framework preference screens (android.preference), as the
 * framework PreferenceFragment does for framework fragments. The PreferenceManager members that
 * PreferenceFragment uses are not in the SDK, so they are reached by reflection.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentSupport extends AlertsProPermissionFragment {

	private static final String TAG = "PreferenceFragmentSupport";
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The constructor is not public, so it is looked up with getDeclaredConstructor and
			// made accessible before use.
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			// getActivity() is already set in onCreate, because the fragment is attached before it
			// is created.
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (ReflectiveOperationException e) {
			// On failure mPreferenceManager stays null, which invoke and findPreference check
			// before each use.
			Log.e(TAG, e + " in onCreate(): no PreferenceManager");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(inflater.getContext());
		// Gives the list the standard list id that framework list screens use.
		mList.setId(android.R.id.list);
		return mList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding waits until here because both the manager (from onCreate) and the list (from
		// onCreateView) now exist; a screen added earlier in a subclass's onCreate is only stored
		// and gets shown here.
		bindPreferences();
	}

	@Override
	public void onStop() {
		super.onStop();
		invoke("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroyView() {
		// Dropping the reference makes getListView return null and makes bindPreferences skip
		// binding until a new view is created.
		mList = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke("dispatchActivityDestroy", new Class<?>[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		invoke("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
	}

	/**
	 * Inflates the given XML resource and adds its preferences to the current screen.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		// Passes the current screen, which is null on the first call, as the root that the
		// inflated preferences are added to.
		PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
				new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
				getActivity(), preferencesResId, getPreferenceScreen());
		// Boolean.TRUE.equals also covers a null result from a failed reflective call; the list is
		// rebound only when the manager reports a changed screen.
		if (Boolean.TRUE.equals(invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen))) {
			bindPreferences();
		}
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager != null ? mPreferenceManager.findPreference(key) : null;
	}

	/**
	 * Null while the fragment has no view.
	 */
	public ListView getListView() {
		return mList;
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		// The screen is null before any resource was added, and the list is null before
		// onCreateView or after onDestroyView.
		if (screen != null && mList != null) {
			screen.bind(mList);
		}
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		if (mPreferenceManager == null) {
			return null;
		}
		try {
			// getDeclaredMethod finds non-public methods, but only those declared on
			// PreferenceManager itself; each call repeats the lookup.
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, e + " in invoke(): " + name);
			// Callers treat null the same as an absent screen or a missing result.
			return null;
		}
	}
}
