// Stand-in for the analytics service's tracker: sends nothing, logs each call.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() { return INSTANCE; }
	/**
	 * The context is ignored here; the real tracker stores and dispatches its hits through it.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) { Log.i(TAG, "startNewSession " + accountId + " " + dispatchPeriod); }
	public void stopSession() { Log.i(TAG, "stopSession"); }
	public void trackPageView(String page) { Log.i(TAG, "trackPageView " + page); }
	public void trackEvent(String category, String action, String label, int value) { Log.i(TAG, "trackEvent " + category + "," + action + "," + label + "," + value); }
}
