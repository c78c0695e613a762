/*
 * Schedules one train reminder at a time and turns it into a notification when it fires.
 * setMetroAlarm subtracts the lead time from the train time, keeps the request in the static
 * mCurrentAlarm, and registers a wakeup broadcast with AlarmManager. AlarmReceiver handles that
 * broadcast by posting a notification that opens ActivityLineGrid, and clears mCurrentAlarm when
 * its date matches. getMetroAlarm drops the stored alarm once its time has passed, and
 * cancelMetroAlarms relies on that to cancel only a live alarm.
 */
package com.syrirex.android.metroplanner;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MetroAlarmManager
{
    // ===========================================================
    // Constants
    // ===========================================================

    private final static int METRO_ALARM_NOTIFICATION_ID = 1;

    // ===========================================================
    // Fields
    // ===========================================================

    private static AlarmData mCurrentAlarm = null;

    // ===========================================================
    // Methods
    // ===========================================================
    
    protected static AlarmData getMetroAlarm()
    {
        // Expiry is checked lazily here: an alarm with no date, or one whose date is strictly
        // before now, is cleared and null is returned; an alarm due exactly now is still returned.
        final Date now = Calendar.getInstance().getTime();
        
        if(mCurrentAlarm != null && mCurrentAlarm.alarmDate != null)
        {
            // Test if previous alarm has expired
            if(now.after(mCurrentAlarm.alarmDate))
                mCurrentAlarm = null;
        }
        else
            mCurrentAlarm = null;
        
        return mCurrentAlarm;
    }
    
    protected static MetroAlarmSetRes setMetroAlarm(final Context context, final AlarmData alarmData)
    {
        MetroAlarmSetRes res = MetroAlarmSetRes.SETALARM_RESULT_FAILURE;
        
        if(getMetroAlarm() != null)
        {
        }

        // Get date for new alarm and set the alarm
        final Calendar now = Calendar.getInstance();
        // Cloned so the subtraction below does not shift the caller's trainCal, which is still
        // formatted into the message as the train time.
        final Calendar nextTrainTime = (Calendar) alarmData.trainCal.clone();

        // Prepare alarm data
        nextTrainTime.add(Calendar.HOUR_OF_DAY, -alarmData.foreHours);
        // Example: trainCal 08:30 with foreHours 0 and foreMins 15 gives 08:15. Calendar.add
        // carries across hours and days, so 00:10 minus 15 minutes becomes 23:55 of the previous
        // day.
        nextTrainTime.add(Calendar.MINUTE, -alarmData.foreMins);
        
        // A reminder time equal to or before now yields SETALARM_RESULT_PAST, and nothing is
        // scheduled or stored.
        if(nextTrainTime.after(now) )
        {
            // Alarm in the future
            mCurrentAlarm = alarmData;
            // The caller's own AlarmData object becomes the current alarm, and its private
            // alarmDate is filled in here for the expiry checks and for matching in AlarmReceiver.
            mCurrentAlarm.alarmDate = nextTrainTime.getTime();
            
            // Create alarm
            final String alMsg = String.format(context.getString(R.string.alarm_notification_msg), alarmData.stationName, 
                    alarmData.lineName.toLowerCase(Locale.US), alarmData.directionName, ActivityBase.formatTrainTime(alarmData.trainCal) );
            final Intent metroIntent = new Intent(context, AlarmReceiver.class);
            metroIntent.putExtra(App.MP_BUNDLE_KEY_ALARM_TITLE, context.getString(R.string.alarm_notification_title) );
            metroIntent.putExtra(App.MP_BUNDLE_KEY_ALARM_MESSAGE, alMsg); 
            // Sent as epoch milliseconds; AlarmReceiver uses it as the notification time and
            // compares it with mCurrentAlarm to tell that this alarm has been shown.
            metroIntent.putExtra(App.MP_BUNDLE_KEY_ALARM_DATE, mCurrentAlarm.alarmDate.getTime());
            // FLAG_CANCEL_CURRENT with the fixed request code cancels any earlier pending
            // broadcast to AlarmReceiver, so only the latest alarm's extras can be delivered.
            final PendingIntent metroPendIntent = PendingIntent.getBroadcast(context, METRO_ALARM_NOTIFICATION_ID, metroIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            // Set it
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, mCurrentAlarm.alarmDate.getTime(), metroPendIntent);
            
            // Store info
            mCurrentAlarm.alarmIntent = metroPendIntent;
            
            res = MetroAlarmSetRes.SETALARM_RESULT_OK;
        }
        else
            res = MetroAlarmSetRes.SETALARM_RESULT_PAST;
        
        return res;
    }
    
    protected static boolean cancelMetroAlarms(final Context context)
    {
        boolean res = false;
        
        // Calling getMetroAlarm first discards an expired alarm, so true is returned only when a
        // still-pending alarm with a stored intent was cancelled.
        if(getMetroAlarm() != null && mCurrentAlarm.alarmIntent != null)
        {
            // Cancel previous alarm
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mCurrentAlarm.alarmIntent);
            
            mCurrentAlarm = null;
            
            res = true;
        }
        
        return res;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    
    protected enum MetroAlarmSetRes
    {
        /**
         * FAILURE is the initial result in setMetroAlarm, PAST means the computed reminder time
         * was not after now, and OK means the broadcast was scheduled.
         */
        SETALARM_RESULT_FAILURE,
        SETALARM_RESULT_PAST,
        SETALARM_RESULT_OK;
    }
    
    protected static class AlarmData
    {
        /**
         * Set by the caller: the three names go into the notification text, trainCal is the
         * departure time, and foreHours and foreMins are the lead time subtracted from it.
         */
        public String lineName = null;
        public String directionName = null;
        public String stationName = null;
        public Calendar trainCal = null;
        public int foreHours = 0;
        public int foreMins = 0;
        
        /**
         * Written only inside MetroAlarmManager, so outside code cannot change the date that
         * expiry checks and AlarmReceiver compare against.
         */
        private Date alarmDate = null;
        private PendingIntent alarmIntent = null;
    }
    
    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onReceive(final Context context, final Intent intent)
        {
            // We received the alarm as a Broadcast, create Notification
            final Bundle extras = intent.getExtras();
            
            // Notification intent
            final Intent actInt = new Intent(context, ActivityLineGrid.class);
            actInt.setAction(App.METRO_ALARM_ACTION_OPEN_ALARM);
            actInt.putExtra(App.MP_BUNDLE_KEY_ALARM_MESSAGE, extras.getCharSequence(App.MP_BUNDLE_KEY_ALARM_MESSAGE));
            
            // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP, plus
            // CLEAR_TASK where available, removes activities already stacked in the target task.
            int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP;
            // CLEAR_TASK exists only from Honeycomb on, so it is added behind this version check
            // and the method carries @TargetApi.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                intentFlags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;

            actInt.setFlags(intentFlags);
            // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 but replaces its
            // extras with the newest message.
            final PendingIntent pendInt = PendingIntent.getActivity(context, 0, actInt, PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification message
            final NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setLights(Color.GREEN, 300, 200)
                .setWhen(extras.getLong(App.MP_BUNDLE_KEY_ALARM_DATE) )
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(extras.getCharSequence(App.MP_BUNDLE_KEY_ALARM_TITLE) )
                .setContentText(extras.getCharSequence(App.MP_BUNDLE_KEY_ALARM_MESSAGE) )
                .setContentIntent(pendInt)
                .setTicker(extras.getCharSequence(App.MP_BUNDLE_KEY_ALARM_MESSAGE) )
                .setAutoCancel(true);

            // Create notification
            final Notification notification = notBuilder.build();
            // Plays on the alarm audio stream, and FLAG_INSISTENT repeats the sound until the
            // notification is cancelled or the notification window is opened.
            notification.audioStreamType = AudioManager.STREAM_ALARM;
            notification.flags |= Notification.FLAG_INSISTENT;
            
            // Finished showing alarm
            if(mCurrentAlarm != null && mCurrentAlarm.alarmDate != null &&
                    mCurrentAlarm.alarmDate.getTime() == notification.when)
            {
                // Cleared only when the stored date equals the when value taken from the broadcast
                // extras, so a broadcast for a different alarm leaves the current one in place.
                mCurrentAlarm = null;
            }
            
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same fixed id replaces any notification posted earlier instead of
            // adding a second one.
            nm.notify(METRO_ALARM_NOTIFICATION_ID, notification);
        }
    }
}
