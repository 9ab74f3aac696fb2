/*
 * Stand-in for the JobDispatcher's Google Play driver: with no scheduler service here it starts
 * the job's service at once, as the platform does with a started service.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {

	private final Context mContext;

	public GooglePlayDriver(Context context) {
		mContext = context;
	}

	void schedule(Job job) {
		Intent intent = new Intent(mContext, job.mService);
		intent.setAction(JobService.ACTION_EXECUTE);
		intent.putExtra(JobService.EXTRA_TAG, job.mTag);
		intent.putExtra(JobService.EXTRA_REPLACE_CURRENT, job.mReplaceCurrent);
		intent.putExtra(JobService.EXTRA_EXTRAS, job.mExtras);
		if (mContext.startService(intent) == null) {
			throw new IllegalStateException("job service not found: " + job.mService.getName());
		}
	}
}
