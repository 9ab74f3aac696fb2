/*
 * Stand-in for the JobDispatcher's Job: the service that does the work, its tag and its extras.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {

	final Class<? extends JobService> mService;
	final String mTag;
	final boolean mReplaceCurrent;
	final Bundle mExtras;

	private Job(Builder builder) {
		mService = builder.mService;
		mTag = builder.mTag;
		mReplaceCurrent = builder.mReplaceCurrent;
		mExtras = builder.mExtras;
	}

	public static class Builder {

		private Class<? extends JobService> mService;
		private String mTag;
		private boolean mReplaceCurrent;
		private Bundle mExtras;

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			mService = service;
			return this;
		}

		public Builder setTag(String tag) {
			mTag = tag;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			mReplaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			mExtras = extras;
			return this;
		}

		/**
		 * The library's build throws when the service or tag is missing; this stub builds any job
		 * without checks.
		 */
		public Job build() {
			return new Job(this);
		}
	}
}
