/*
 * Stand-in for the Adjust SDK's log levels, each with its Android log priority.
 */
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
	VERBOSE(Log.VERBOSE), INFO(Log.INFO);

	final int mPriority;

	LogLevel(int priority) {
		mPriority = priority;
	}
}
