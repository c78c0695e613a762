// Stand-in for Google Play Services' analytics Tracker: it logs each hit it is sent and sends
// nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public void enableAdvertisingIdCollection(boolean enabled) {}

	public void enableExceptionReporting(boolean enabled) {}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "Analytics hit: " + hit);
	}
}
