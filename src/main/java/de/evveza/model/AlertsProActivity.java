/*
 * Base activity that reports start, resume, pause and stop to analytics and runs runtime
 * permission requests for its fragments. permissionRequest finds the permissions not yet granted,
 * files the callback under the request code in pendingRequests and shows a dialog that cannot be
 * cancelled. OK asks the system; Cancel or the link button drop the entry and report an abort.
 * onRequestPermissionsResult takes the callback out again and, unless the callback handles the
 * result itself, reports a denial when any permission was refused.
 */
package de.evveza.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import de.evveza.AnalyticsHelper;
import de.evveza.R;
import de.evveza.tools.PermissionRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities: reports their life cycle to analytics and runs permission
 * requests for its fragments.
 */
public class AlertsProActivity extends AppCompatActivity implements PermissionRequestHelper.PermissionCallback {

	/**
	 * Keyed by request code; a second request with the same code replaces the first callback,
	 * which then never hears an answer.
	 */
	private final android.util.SparseArray<PermissionRequestHelper.PermissionCallback> pendingRequests = new android.util.SparseArray<>();

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.sendAnalyticActivityStartEvent(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.sendAnalyticActivityResumeEvent(this);
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.sendAnalyticActivityPauseEvent(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		AnalyticsHelper.sendAnalyticActivityStopEvent(this);
		super.onStop();
	}

	public boolean permissionRequest(List<PermissionRequestHelper.PermissionSet> permissions, int requestCode, String message,
			PermissionRequestHelper.PermissionCallback callback) {
		return permissionRequest(permissions, requestCode, message, callback, null);
	}

	/**
	 * @return true when every permission is granted already; otherwise a dialog explains the
	 * request and the answer goes to the callback.
	 */
	public boolean permissionRequest(List<PermissionRequestHelper.PermissionSet> permissions, final int requestCode, String message,
			final PermissionRequestHelper.PermissionCallback callback, final PermissionRequestHelper.LinkBundle linkBundle) {
		final List<String> missing = new ArrayList<>();
		// A null message leaves only the explanations of the missing permissions, each after a
		// blank line.
		StringBuilder text = new StringBuilder(message != null ? message : "");
		for (PermissionRequestHelper.PermissionSet set : permissions) {
			if (ContextCompat.checkSelfPermission(this, set.permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(set.permission);
				// A non-zero string resource wins over the plain explanation text.
				String explanation = set.explanationRes != 0 ? getString(set.explanationRes) : set.explanation;
				if (!TextUtils.isEmpty(explanation)) {
					text.append("\n\n").append(explanation);
				}
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		// Filed before the dialog shows so the system's answer can find it; a null callback makes
		// the answer go unhandled.
		pendingRequests.put(requestCode, callback);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(text.toString())
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the missing permissions are asked for; those already granted are
						// left out.
						ActivityCompat.requestPermissions(AlertsProActivity.this, missing.toArray(new String[0]), requestCode);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pendingRequests.remove(requestCode);
						if (callback != null) {
							callback.permissionsRequestAborted(requestCode);
						}
					}
				});
		if (linkBundle != null) {
			// The button shows text2, or text1 when text2 is null.
			builder.setNeutralButton(linkBundle.text2 != null ? linkBundle.text2 : linkBundle.text1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Following the link counts as an abort: the system is never asked.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkBundle.url)));
					pendingRequests.remove(requestCode);
					if (callback != null) {
						callback.permissionsRequestAborted(requestCode);
					}
				}
			});
		}
		builder.show();
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionRequestHelper.PermissionCallback callback = pendingRequests.get(requestCode);
		// Removed before the callback runs, so a new request it files under the same code
		// survives.
		pendingRequests.remove(requestCode);
		if (callback != null && !callback.permissionsResult(requestCode, permissions, grantResults)) {
			// An empty grantResults counts as refused; e.g. {GRANTED, DENIED} also ends false and
			// calls permissionDenied.
			boolean allGranted = grantResults.length > 0;
			for (int result : grantResults) {
				allGranted &= result == PackageManager.PERMISSION_GRANTED;
			}
			if (!allGranted) {
				callback.permissionDenied(requestCode);
			}
		}
	}

	/**
	 * Forwards a refusal to the callback of that request.
	 */
	@Override
	public void permissionDenied(int requestCode) {
		PermissionRequestHelper.PermissionCallback callback = pendingRequests.get(requestCode);
		pendingRequests.remove(requestCode);
		// The activity as its own callback is skipped, as this method has nothing further to
		// forward to.
		if (callback != null && callback != this) {
			callback.permissionDenied(requestCode);
		}
	}

	@Override
	public boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// False leaves the default check in onRequestPermissionsResult to decide on a denial.
		return false;
	}

	@Override
	public void permissionsRequestAborted(int requestCode) {
	}

	/**
	 * Goes back from the current fragment; an activity without back-stack entries ends.
	 */
	public void closeCurrentFragment() {
		// popBackStack runs asynchronously, so the fragment is still shown when this returns.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * Shows the fragment as the activity's whole content.
	 */
	protected void initFragment(Fragment f) {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
	}
}
