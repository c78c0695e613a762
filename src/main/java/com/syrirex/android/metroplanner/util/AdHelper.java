/*
 * Decides whether and when ads appear. Banner and interstitial setup both build their request
 * through getAdRequest, which adds the app's keywords and test devices. Interstitials are gated
 * twice, by a minimum time gap since the last display and by a random draw, so
 * setupInterstitialAdMaybe may return null. Callers then pass that result to showInterstitialAd,
 * which records the display time read by the next gate check. All state is static, so every
 * activity in the process shares it.
 */
package com.syrirex.android.metroplanner.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syrirex.android.metroplanner.App;
import com.syrirex.android.metroplanner.R;

import java.util.Date;
import java.util.Random;

public class AdHelper {
	private static boolean mIsAdNotificationDisplayed = false;
	private static Random mRandom = new Random();
	private static Date mLastInterstDisplayDate = null;
	
	public static boolean isAdsSupported(Context ctx){
		Context appCtx = ctx.getApplicationContext();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appCtx);
		boolean res = (resultCode == ConnectionResult.SUCCESS);
		// The static flag limits the Play Services error notification to one per process, while
		// the availability check itself still runs on every call.
		if (!res && !mIsAdNotificationDisplayed){
			mIsAdNotificationDisplayed = true;
			GooglePlayServicesUtil.showErrorNotification(resultCode, appCtx);
		}
		return res;
	}

	public static AdView setupBannerAd(Activity act, int resId) {
		AdView adView = (AdView)act.findViewById(resId);
		if (adView != null) {
			ConnectivityManager connec = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);									
		    // With no active network, no request is made and the banner is hidden rather than left
		    // as an empty box.
		    if (connec.getActiveNetworkInfo() != null){
		    	adView.setAdListener(new AdListener() {
		    		@Override
		    		public void onAdLoaded(){}
		    		@Override
		    		public void onAdFailedToLoad(int errorCode){}
		    	});
			    adView.loadAd(getAdRequest());
		    } else { 
		    	adView.setVisibility(View.GONE); 
		    }
		}
		return adView;
	}


	public static InterstitialAd setupInterstitialAdMaybe(Context ctx){
		InterstitialAd interstAd = null;
		if (isInterstitialTurn()){
			interstAd = new InterstitialAd(ctx); 
			interstAd.setAdUnitId(ctx.getString(R.string.ad_interstitial_1));
			interstAd.setAdListener(new AdListener(){@Override public void onAdLoaded(){}});
			interstAd.loadAd(getAdRequest());
		}
		return interstAd;
	}

	public static boolean showInterstitialAd(InterstitialAd intAd, AdListener listener){
		boolean res = false;
		if (intAd != null && intAd.isLoaded()){
			if (listener != null){
				intAd.setAdListener(listener);
			}
			intAd.show();
			mLastInterstDisplayDate = new Date();
			res = true;
		}
		// When nothing was shown, the listener's onAdClosed still fires at once, so the caller's
		// continuation runs the same way whether or not an ad appeared.
		if (!res && listener != null){
			listener.onAdClosed();
		}
		return res;
	}

	private static AdRequest getAdRequest(){
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		for (String keyword: App.AD_KEYWORDS){
			adRequestBuilder.addKeyword(keyword);
		}
		for (String devId: App.AD_TEST_DEVS){
			adRequestBuilder.addTestDevice(devId);
		}
		return adRequestBuilder.build();
	}

	/**
	 * nextFloat is uniform in [0, 1), so once the gap has passed there is roughly a 35% chance
	 * (draws of 0.65 and up) of an interstitial.
	 */
	private static boolean isInterstitialTurn(){
		boolean res = false;
		// Don't show it if it was already displayed in the last 5 seconds.
		if (mLastInterstDisplayDate == null || 
			new Date().getTime() - mLastInterstDisplayDate.getTime() > App.AD_INSTERSTITIAL_GAP_SECS * 1000){
			// Randomly show interstitial not so often...
			res = (mRandom.nextFloat() >= 0.65F);
		}
		return res;
	}
}
