package com.syronia.mediaconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceStandIn;

/**
 * Test helper: starts the service stand-in that the JVM's proxy settings point at, and runs a
 * screen's background steps until it starts the next screen or shows a dialog.
 */
class Services {
	static void start() throws Exception {
		ServiceStandIn.start(Integer.getInteger("standin.port"), System.getProperty("standin.store"));
	}

	/**
	 * The next started Intent, or null once a dialog shows or 60 seconds pass.
	 */
	static Intent run(Activity activity) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null || ShadowAlertDialog.getLatestAlertDialog() != null) return next;
			Thread.sleep(100);
		}
		return null;
	}
}
