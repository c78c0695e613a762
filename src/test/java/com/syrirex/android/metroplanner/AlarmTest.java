/*
 * Covers choosing a train in the timetable and setting an alarm a chosen number of minutes before
 * it. It also covers refusing an alarm that would fall in the past, and the alarm going off. The
 * first test goes from the timetable list to the context menu, then to the lead-time picker, the
 * scheduled system alarm and the confirmation dialog. The last test fires the scheduled
 * PendingIntent by hand, then follows the notification into the line grid and its warning dialog.
 * Every test cancels the alarm afterwards, because MetroAlarmManager keeps it between tests.
 */
package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** J6 and J7: setting an alarm before a train, and the alarm going off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void cancelAlarm() {
		MetroAlarmManager.cancelMetroAlarms(app);
	}

	@Test
	public void tappingATrainAndAddingAnAlarmSchedulesItBeforeTheTrain() throws Exception {
		// The timetable opens tomorrow at 10:00, so its first train is always in the future and
		// the default lead cannot put the alarm in the past.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// openTimetable takes a month from 1 to 12 and subtracts one itself, while Calendar.MONTH
		// counts from 0, so one is added here.
		ActivityTimeData activity = AppTestSupport.openTimetable(1, 1, 5, tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH), 10, 0);
		String train = AppTestSupport.shown((ListView) activity.findViewById(R.id.timesListView)).get(0);
		AppTestSupport.tapTrain(activity, train);

		// Tapping a train opens a two-item dialog: add an alarm at position 0, cancel at position
		// 1.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(activity.getString(R.string.menu_header_context), train), shadowOf(menu).getTitle().toString());
		assertEquals(activity.getString(R.string.menu_addalarm), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
		assertEquals(activity.getString(R.string.menu_cancel), ((MenuItem) menu.getListView().getAdapter().getItem(1)).getTitle());
		shadowOf(menu).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		// The lead is chosen as hours and minutes in a time picker. Its title already shows the
		// alarm time that the current lead gives.
		TimePickerDialog lead = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar trainCal = (Calendar) tomorrow.clone();
		// Train times read as "HH:MM". For example, "10:12" gives hour substring(0, 2) = 10 and
		// minute substring(3) = 12.
		trainCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(train.substring(0, 2)));
		trainCal.set(Calendar.MINUTE, Integer.parseInt(train.substring(3)));
		trainCal.set(Calendar.SECOND, 0);
		Calendar alarmCal = (Calendar) trainCal.clone();
		alarmCal.add(Calendar.MINUTE, -10); // the picker starts at 0:10
		assertEquals(activity.getString(R.string.dialog_timepick_msg, train), shadowOf(lead).getMessage().toString());
		assertEquals(String.format(activity.getString(R.string.dialog_timepick_title), ActivityBase.formatTrainTime(alarmCal)),
				shadowOf(lead).getTitle().toString());
		lead.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Only whole seconds are compared, so the milliseconds that Calendar.getInstance() leaves
		// in alarmCal do not matter.
		assertEquals(alarmCal.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		assertNotNull(MetroAlarmManager.getMetroAlarm());
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the train, its station, line and direction, and the lead of 10
		// minutes.
		assertEquals(String.format(activity.getString(R.string.dialog_alarm_confirmation), train, "Plaza de Castilla", "Línea 1",
				"Valdecarros", 10), shadowOf(confirmation).getMessage().toString());
		confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the confirmation closes the timetable screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLeadThatPutsTheAlarmInThePastIsRefused() throws Exception {
		// The timetable opens at the current minute, so its first train leaves within the next
		// day, sooner than any 23:59 lead.
		Calendar now = Calendar.getInstance();
		ActivityTimeData activity = AppTestSupport.openTimetable(1, 1, 5, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		AppTestSupport.tapTrain(activity, AppTestSupport.shown((ListView) activity.findViewById(R.id.timesListView)).get(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		TimePickerDialog lead = (TimePickerDialog) ShadowDialog.getLatestDialog();
		lead.updateTime(23, 59); // the next train leaves sooner than that
		lead.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(activity.getString(R.string.dialog_err_msg_pastalarm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused lead neither schedules a system alarm nor stores one in MetroAlarmManager.
		assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertNull(MetroAlarmManager.getMetroAlarm());
	}

	@Test
	public void theAlarmGoingOffNotifiesAndOpensTheStartScreenWithItsMessage() throws Exception {
		// alarmInAnHour names Sol on Línea 1, and the notification text is built with the copied
		// database in place, so the test waits for it first.
		AppTestSupport.waitForDatabase();
		MetroAlarmManager.setMetroAlarm(app, AppTestSupport.alarmInAnHour());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Sending the scheduled PendingIntent stands for the system firing the alarm at its time.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.alarm_notification_title), shadowOf(notification).getContentTitle().toString());
		String message = shadowOf(notification).getContentText().toString();
		assertTrue(message.startsWith("Your train from Sol (línea 1, direction Valdecarros)"));
		// Once it has gone off, the alarm is no longer stored.
		assertNull(MetroAlarmManager.getMetroAlarm());

		notification.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityLineGrid.class.getName(), open.getComponent().getClassName());
		// Masking with the flag checks only that CLEAR_TASK is set, whatever other flags the
		// intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The grid is built from the notification's own intent, so it receives the alarm message
		// that the intent carries.
		ActivityController<ActivityLineGrid> grid = Robolectric.buildActivity(ActivityLineGrid.class, open).setup();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(shown).getMessage().toString());
		assertEquals(app.getString(R.string.dialog_title_warning), shadowOf(shown).getTitle().toString());
		shown.dismiss();
		// After the warning is dismissed, pausing and resuming the grid must not show it again, so
		// the count of dialogs shown stays the same.
		int dialogs = ShadowDialog.getShownDialogs().size();
		grid.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
