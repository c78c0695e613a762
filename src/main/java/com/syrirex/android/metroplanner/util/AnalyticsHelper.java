/*
 * Sends Google Analytics events for alarm actions under one fixed category; setupTracker must run
 * first, because sendHit uses the tracker it creates.
 */
package com.syrirex.android.metroplanner.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syrirex.android.metroplanner.R;

public class AnalyticsHelper {
	private Tracker mAnalyticsTracker = null;
    
	public void setupTracker(Context ctx){
		try {
			// The tracker is built once per instance, and repeat calls do nothing.
			if (mAnalyticsTracker == null){
				GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
				mAnalyticsTracker = ga.newTracker(R.xml.analytics_tracker);
				mAnalyticsTracker.enableAdvertisingIdCollection(true);
				mAnalyticsTracker.enableExceptionReporting(true);
			}
		} catch (Exception e){}
	}	

	/**
	 * If the tracker was never created, the send throws and the catch drops the hit silently.
	 */
	private void sendHit(String action, long value){
		try {
			mAnalyticsTracker.send(new HitBuilders.EventBuilder()
					.setCategory("MetroPlanner")
					.setAction(action)
					.setValue(value)
					.build());
		} catch (Exception e){}
	}
	
	/**
	 * The alarm's lead time in minutes becomes the event value.
	 */
	public void hitAlarmSet(int foreMins){
		sendHit("setAlarm", foreMins);
	}
	
	public void hitAlarmWentOff(){
		sendHit("alarmWentOff",0);
	}
}
