/*
 * Stand-in for the JobDispatcher's JobParameters: what a running job was scheduled with.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

	final String mTag;
	final Bundle mExtras;

	JobParameters(String tag, Bundle extras) {
		mTag = tag;
		mExtras = extras;
	}

	public Bundle getExtras() {
		return mExtras;
	}
}
