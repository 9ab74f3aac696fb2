/*
 * Stand-in for the Firebase JobDispatcher: it hands each scheduled job to its driver, which runs
 * the job's service.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

	private final GooglePlayDriver mDriver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		mDriver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public void mustSchedule(Job job) {
		mDriver.schedule(job);
	}
}
