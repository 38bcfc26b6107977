package com.localytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Localytics analytics SDK, which no registry here serves: it only logs the
 * session calls and tagged events that Options and Progress make.
 */
public class LocalyticsSession {
	private final String key;

	public LocalyticsSession(Context context, String key) {
		this.key = key;
	}

	public void open() {
		Log.d("Localytics", "open " + key);
	}

	public void close() {
		Log.d("Localytics", "close " + key);
	}

	public void upload() {
		Log.d("Localytics", "upload " + key);
	}

	public void tagEvent(String event) {
		Log.d("Localytics", "event " + event);
	}
}
