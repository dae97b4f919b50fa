/*
 * Stand-in for Google Analytics v1's EasyTracker (outside code that can't be had). It takes the
 * calls the app makes and sends nothing anywhere.
 */
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {
	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public void setCustomVar(int index, String name, String value) {
	}
}
