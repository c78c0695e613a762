package com.syrirex.android.metroplanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.syrirex.android.metroplanner.db.DbResolver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app and its screens as the app itself does, and taps through them as a user would.
 */
final class AppTestSupport {
	private AppTestSupport() {}

	/** Starts the activity that the manifest names for MAIN/LAUNCHER. */
	static Activity startLauncher() throws Exception {
		// setPackage limits the lookup to this app's launcher entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(cls, main.setClassName(info.activityInfo.packageName, info.activityInfo.name))
				.setup().get();
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms sleep give about ten seconds. The sleep lets the copy thread move on
		// between idles.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			// The condition is checked after idling, so results posted to the main thread count.
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits until the app's provider has its database, copied at application start. */
	static void waitForDatabase() throws InterruptedException {
		if (!idleUntil(() -> {
			// A null cursor means the database is not there yet. A cursor that exists is closed so
			// polling leaks none.
			Cursor c = new DbResolver(RuntimeEnvironment.getApplication()).getLines();
			if (c != null) c.close();
			return c != null;
		})) throw new AssertionError("the database was never copied");
	}

	/** Opens a line's stations as the line grid does. */
	static ActivityLineStations openLine(int lineId) throws InterruptedException {
		waitForDatabase();
		// The line id goes as an int, as the grid sends it. The timetable takes longs.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLineStations.class).putExtra(App.MP_EXTRA_KEY_LINE_UID, lineId);
		return Robolectric.buildActivity(ActivityLineStations.class, intent).setup().get();
	}

	/** Taps a row of a list. */
	static void tap(ListView list, int position) {
		// A fresh row from the adapter stands in for the clicked view, so the row need not be on
		// screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Sets the open date and time picker to the calendar's minute and closes it with its button. */
	static void pickDateTime(FragmentActivity activity, Calendar at) {
		// The date and time picker must be the activity's only fragment.
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
		View root = picker.getView();
		((DatePicker) root.findViewById(R.id.dlgDatePicker1)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		((TimePicker) root.findViewById(R.id.dlgTimePicker1)).setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		((TimePicker) root.findViewById(R.id.dlgTimePicker1)).setCurrentMinute(at.get(Calendar.MINUTE));
		root.findViewById(R.id.dlgTimeDateButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the timetable for two stations of a line at a date and time, as the stations screen does. */
	static ActivityTimeData openTimetable(long lineId, long fromId, long toId, int year, int month, int day, int hour, int minute)
			throws InterruptedException {
		waitForDatabase();
		Calendar at = Calendar.getInstance();
		// The month here is 1-based: 3 becomes MARCH. Seconds and milliseconds are zeroed so the
		// extra is an exact minute.
		at.set(year, month - 1, day, hour, minute, 0);
		at.set(Calendar.MILLISECOND, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTimeData.class)
				.putExtra(App.MP_EXTRA_KEY_LINE_UID, lineId).putExtra(App.MP_EXTRA_KEY_STATION1_ID, fromId).putExtra(App.MP_EXTRA_KEY_STATION2_ID, toId).putExtra(App.MP_EXTRA_KEY_DATETIME_SELECTION, at);
		return Robolectric.buildActivity(ActivityTimeData.class, intent).setup().get();
	}

	/** Taps the first train leaving at a time in the timetable's list. */
	static void tapTrain(ActivityTimeData activity, String time) {
		ListView list = activity.findViewById(R.id.timesListView);
		int position = shown(list).indexOf(time);
		// Scrolling the row into view first lets getChildAt find it. A time the list lacks gives
		// -1 and fails here.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		// Child views cover only the visible rows, so the index is the position minus the first
		// visible one.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** The train times that a list shows, as the user reads them. */
	static List<String> shown(ListView list) {
		List<String> res = new ArrayList<String>();
		// Each adapter item's toString is the text the row shows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) res.add(list.getAdapter().getItem(i).toString());
		return res;
	}

	/** A train alarm for an hour from now, 15 minutes ahead, as the timetable screen fills it. */
	static MetroAlarmManager.AlarmData alarmInAnHour() {
		MetroAlarmManager.AlarmData alarm = new MetroAlarmManager.AlarmData();
		alarm.lineName = "Línea 1";
		alarm.stationName = "Sol";
		alarm.directionName = "Valdecarros";
		alarm.trainCal = Calendar.getInstance();
		// An hour ahead with a 15-minute lead puts the alarm 45 minutes from now, still in the
		// future.
		alarm.trainCal.add(Calendar.HOUR_OF_DAY, 1);
		alarm.foreMins = 15;
		return alarm;
	}

	/** Starts the app and waits until its line grid fills from the copied database. */
	static ActivityLineGrid startAndFillGrid() throws Exception {
		ActivityLineGrid grid = (ActivityLineGrid) startLauncher();
		GridView view = grid.findViewById(R.id.lineSelectGrid);
		// The grid's adapter is set only once the lines are read from the copied database.
		if (!idleUntil(() -> view.getAdapter() != null)) throw new AssertionError("the line grid never filled");
		return grid;
	}
}
