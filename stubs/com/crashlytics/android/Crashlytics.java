package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves: log lines go
 * to the Android log instead of a crash report.
 */
public class Crashlytics {
	public static void log(String message) {
		Log.d("Crashlytics", message);
	}
}
