/*
 * Tests the options menu that shows and cancels the train alarm, and the long-press menu that
 * opens the help and about dialogs. Each test builds a real screen through AppTestSupport and
 * presses menu items by their App ids. It then reads the result from Robolectric's latest dialog,
 * its latest toast or its shadow AlarmManager.
 */
package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** J8: the alarm, help and about menu that every screen shares. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
	/**
	 * MetroAlarmManager keeps the alarm it set beyond a single activity, so each test cancels it
	 * to keep one test's alarm out of the next.
	 */
	@After
	public void cancelAlarm() {
		MetroAlarmManager.cancelMetroAlarms(RuntimeEnvironment.getApplication());
	}

	@Test
	public void optionsMenuShowsAndCancelsTheAlarm() throws Exception {
		ActivityLineGrid activity = AppTestSupport.startAndFillGrid();
		MetroAlarmManager.AlarmData alarm = AppTestSupport.alarmInAnHour();
		MetroAlarmManager.setMetroAlarm(activity, alarm);
		// The alarm fires foreMins before the train. With alarmInAnHour's 15 minutes, a train at
		// 11:00 gives an alarm at 10:45. The clone leaves trainCal intact for the second time in
		// the message.
		Calendar alarmCal = (Calendar) alarm.trainCal.clone();
		alarmCal.add(Calendar.MINUTE, -15);

		shadowOf(activity).getOptionsMenu().performIdentifierAction(App.MP_MENU_SEE_ALARMS_ID, 0);
		// The dialog appears through work posted to the main looper, so the looper is run before
		// the latest dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alarm_seeinfo_title), shadowOf(info).getTitle().toString());
		assertEquals(String.format(activity.getString(R.string.alarm_seeinfo), ActivityBase.formatTrainTime(alarmCal),
				ActivityBase.formatTrainTime(alarm.trainCal), "Sol", "Línea 1", "Valdecarros"), shadowOf(info).getMessage().toString());

		shadowOf(activity).getOptionsMenu().performIdentifierAction(App.MP_MENU_DEL_ALARMS_ID, 0);
		assertEquals(activity.getString(R.string.toast_cancel_alarm_ok), ShadowToast.getTextOfLatestToast());
		// Cancelling must also remove the alarm from the system AlarmManager, not only from the
		// app's record.
		assertEquals(0, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/**
	 * When no alarm is set, both menu items answer with a toast that says so rather than opening a
	 * dialog.
	 */
	@Test
	public void withNoAlarmSeeingAndCancellingSaySo() throws Exception {
		ActivityLineStations activity = AppTestSupport.openLine(1);
		shadowOf(activity).getOptionsMenu().performIdentifierAction(App.MP_MENU_SEE_ALARMS_ID, 0);
		assertEquals(activity.getString(R.string.toast_see_alarm_np), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).getOptionsMenu().performIdentifierAction(App.MP_MENU_DEL_ALARMS_ID, 0);
		assertEquals(activity.getString(R.string.toast_cancel_alarm_np), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressMenuShowsHelpAndAbout() throws Exception {
		ActivityTimeData activity = AppTestSupport.openTimetable(1, 1, 5, 2027, 3, 3, 10, 0);
		activity.findViewById(R.id.activityTimeRoot).performLongClick();
		View decor = activity.getWindow().getDecorView();
		// The long press starts an action mode, and the decor view exposes it to the test only
		// through this private field.
		ActionMode mode = ReflectionHelpers.getField(decor, "mPrimaryActionMode");
		// The action mode's menu is expected to hold four items, of which only help and about are
		// pressed here.
		assertEquals(4, mode.getMenu().size());

		mode.getMenu().performIdentifierAction(App.MP_MENU_HELP_ID, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		mode.getMenu().performIdentifierAction(App.MP_MENU_ABOUT_ID, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.about_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
