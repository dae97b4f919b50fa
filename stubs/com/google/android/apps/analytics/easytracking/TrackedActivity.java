/*
 * Stand-in for Google Analytics v1's TrackedActivity (outside code that can't be had): a plain
 * Activity that tracks nothing.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
