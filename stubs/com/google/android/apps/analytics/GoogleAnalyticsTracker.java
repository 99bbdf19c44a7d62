package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's old analytics tracker, which is not served: it only logs what it is told.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.i("Tracker", "start " + accountId);
	}

	/**
	 * The real tracker queues a page-view hit for later dispatch instead.
	 */
	public void trackPageView(String page) {
		Log.i("Tracker", "page " + page);
	}
}
