// Stand-in for Google Play Services' GooglePlayServicesUtil: reports the services as available, so
// the app's own ad code runs on the ad stand-ins.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Shows nothing, unlike the library.
	 */
	public static void showErrorNotification(int errorCode, Context context) {}
}
