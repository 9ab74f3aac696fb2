/*
 * Stand-in for the JobDispatcher's JobService: a started service that runs each job it is given
 * through onStartJob. A job that goes on in the background ends with jobFinished. A new job with
 * the tag of a running one stops that one first with replaceCurrent, else it is dropped. The
 * service stops when no job is left.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {

	static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";
	static final String EXTRA_REPLACE_CURRENT = "com.firebase.jobdispatcher.replaceCurrent";
	static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.extras";

	private final Map<String, JobParameters> mRunning = new HashMap<>();

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	public final synchronized void jobFinished(JobParameters job, boolean needsReschedule) {
		if (mRunning.get(job.mTag) == job) {
			mRunning.remove(job.mTag);
			if (needsReschedule) {
				startService(new Intent(this, getClass()).setAction(ACTION_EXECUTE)
						.putExtra(EXTRA_TAG, job.mTag).putExtra(EXTRA_EXTRAS, job.mExtras));
			}
			else if (mRunning.isEmpty()) {
				stopSelf();
			}
		}
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
			JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS));
			JobParameters current = mRunning.get(job.mTag);
			if (current != null && intent.getBooleanExtra(EXTRA_REPLACE_CURRENT, false)) {
				mRunning.remove(job.mTag);
				onStopJob(current);
				current = null;
			}
			if (current == null && onStartJob(job)) {
				mRunning.put(job.mTag, job);
			}
		}
		if (mRunning.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
