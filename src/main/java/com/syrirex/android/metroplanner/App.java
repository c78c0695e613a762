/*
 * Application subclass that holds app-wide constants and a few shared slots. These are a list of
 * registered activities that can be finished together, an analytics helper set up in onCreate, a
 * handler that DbContentProvider forwards its database messages to, and one untyped shared object.
 * Other classes reach the single instance through fromContext.
 */
package com.syrirex.android.metroplanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.syrirex.android.metroplanner.util.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class App: the metroplanner Application class
 * 
 * Holds static and shared constants and resources
 * 
 */
public class App extends Application
{
    public static final boolean LOG_ENABLED = false;
    
    public static final String MP_DB_VERSION = "4l";
    public static final String MP_EXTRA_KEY_LINE_UID = "id";
    public static final String MP_EXTRA_KEY_STATION1_ID = "id1";
    public static final String MP_EXTRA_KEY_STATION2_ID = "id2";
    public static final String MP_EXTRA_KEY_DATETIME_SELECTION = "selCal";
    public static final String MP_BUNDLE_KEY_CALENDAR = "MpBunCalendar";
    public static final String MP_BUNDLE_KEY_TIMELIST_TXT = "MpBunTlTxt";
    public static final String MP_BUNDLE_KEY_DIALOG_TYPE = "MpDlgTypeId";
    public static final String MP_BUNDLE_KEY_TITLE = "MpBunTitle";
    public static final String MP_BUNDLE_KEY_MESSAGE = "MpBunMessage";
    
    // Temporal alarms
    public static final String MP_BUNDLE_KEY_ALARM_DATE = "AlarmDate";
    public static final String MP_BUNDLE_KEY_ALARM_TITLE = "AlarmTitle";
    public static final String MP_BUNDLE_KEY_ALARM_MESSAGE = "AlarmMessage";
    public static final String METRO_ALARM_ACTION_OPEN_ALARM = "com.syrirex.android.metroplanner.OPEN_ALARM";

    public static final int[] MP_LINE_COLORS = new int[] { 
        Color.BLUE, Color.RED, Color.YELLOW, Color.rgb(163, 87, 11), Color.GREEN, 
        Color.GRAY, Color.rgb(255, 162, 0), Color.MAGENTA, Color.rgb(195, 0, 77), 
        Color.rgb(40, 0, 150), Color.rgb(0, 153, 117), Color.rgb(123, 148, 0), Color.rgb(190, 255, 255)
    };
    /**
     * The value 13 equals the number of entries in MP_LINE_COLORS.
     */
    public static final int MP_LINE_R_ID = 13;
    /**
     * 1440, derived as 24 hours times 60 minutes.
     */
    public static final int MP_TIME_MINUTES_PER_DAY = 24*60;
    public static final int MP_TIME_MINUTES_PER_HOUR = 60;
    public static final int MP_TIME_HOURS_PER_DAY = 24;
    public static final int MP_TIME_DAY_CHANGE_HRS = 4;
    /**
     * Message.what values read by the DbContentProvider handler: code 0 makes it reopen the
     * adapter if needed and notify cursors, and both codes are forwarded to the intercom handler.
     */
    public static final int MP_MESSAGE_COPY_FINISHED = 0;
    public static final int MP_MESSAGE_COPY_FAILED = 1;
    /**
     * Each of the six menu ids has its own value from 1 to 6.
     */
    public static final int MP_MENU_CANCEL_ID = 6;
    public static final int MP_MENU_ADD_ALARM_ID = 5;
    public static final int MP_MENU_HELP_ID = 3;
    public static final int MP_MENU_DEL_ALARMS_ID = 2;
    public static final int MP_MENU_SEE_ALARMS_ID = 1;
    public static final int MP_MENU_ABOUT_ID = 4;
    
    public static final String[] AD_KEYWORDS = new String[] { "Madrid", "metro", "transporte", "taxi", "salir de noche", "metro de madrid"};
    public static final String[] AD_TEST_DEVS = new String[] { };
    public static final float AD_INSTERSTITIAL_PROBABILTY = 0.35f;
    public static final int AD_INSTERSTITIAL_GAP_SECS = 5;
    public static final int AD_INSTERSTITIAL_DELAY_MS = 500;

    /**
     * Filled by registerActivity, which keeps duplicates; finishActivity removes only the first
     * matching entry.
     */
    private final List<Activity> mActivityList = new ArrayList<Activity>();
    private final AnalyticsHelper mAnalyticsHelper = new AnalyticsHelper();
    private Handler mIntercomHnd = null;
    private Object mSharedObj = null;
    
    public static App fromContext(Context context)
    {
        // The cast succeeds only when the application context is an App instance; otherwise it
        // throws ClassCastException.
        return (App) context.getApplicationContext();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs after super.onCreate, and Application.onCreate runs before any activity is created,
        // so getAnalyticsHelper hands out an already configured tracker.
        mAnalyticsHelper.setupTracker(this);
    }

    public void registerActivity(final Activity act)
    {
        mActivityList.add(act);
    }
    
    public void finishActivity(final Activity act)
    {
        // The activity is finished even if it was never registered; remove then simply finds
        // nothing.
        act.finish();
        mActivityList.remove(act);
    }
    
    public void finishAllActivities()
    {
        // Each finish is wrapped so that one failing activity does not stop the rest from being
        // finished.
        for (final Activity act : mActivityList)
        {
            try
            {
                act.finish();
            }
            catch (final Exception e) {/* Ignore error */}
        }
        // Cleared after the loop, since removing entries while iterating the list would throw
        // ConcurrentModificationException.
        mActivityList.clear();
    }
    
    public AnalyticsHelper getAnalyticsHelper()
    {
        return mAnalyticsHelper;
    }
    
    /**
     * Passing null stops DbContentProvider from forwarding its messages, because its handler
     * checks for null before sending.
     */
    public void setIntercomHandler(final Handler hnd)
    {
        mIntercomHnd = hnd;
    }
    
    public Handler getIntercomHandler()
    {
        return mIntercomHnd;
    }
    
    /**
     * A single slot: each call replaces the previous object, and getSharedObject returns the last
     * one set, or null.
     */
    public void setSharedObject(final Object obj)
    {
        mSharedObj = obj;
    }
    
    public Object getSharedObject()
    {
        return mSharedObj;
    }
}
