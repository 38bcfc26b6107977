package com.helpshift;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Helpshift support-desk SDK, which no registry here serves: it logs the
 * install, breadcrumbs and the support and report-issue requests; no support screen opens.
 */
public class Helpshift {
	public void install(Activity activity, String apiKey, String domain, String appId) {
		Log.d("Helpshift", "install " + domain + " " + appId);
	}

	public void leaveBreadCrumb(String breadCrumb) {
		Log.d("Helpshift", "breadcrumb " + breadCrumb);
	}

	public void showSupport(Activity activity) {
		Log.d("Helpshift", "support requested from " + activity.getLocalClassName());
	}

	public void showReportIssue(Activity activity) {
		Log.d("Helpshift", "issue report requested from " + activity.getLocalClassName());
	}
}
