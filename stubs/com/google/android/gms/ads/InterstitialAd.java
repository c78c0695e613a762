// Stand-in for Google Play Services' InterstitialAd: it never finishes loading, so it is never
// shown and AdHelper.showInterstitialAd hands straight on to the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	/**
	 * The listener is dropped, so no callback ever fires.
	 */
	public void setAdListener(AdListener listener) {}

	public void loadAd(AdRequest request) {}

	public boolean isLoaded() {
		return false;
	}

	public void show() {}
}
