package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** J5: changing trains where Línea 7's two stretches meet. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	@Test
	public void tappingATrainShowsTheTimesAtTheChangeStation() throws Exception {
		// Pitis (stretch 1) to Coslada Central (stretch 2) on a Wednesday at 10:00.
		ActivityTimeData activity = AppTestSupport.openTimetable(4, 20, 27, 2027, 3, 3, 10, 0);
		// A trip that crosses stretches makes a tap on a train show the connections at the change
		// station.
		AppTestSupport.tapTrain(activity, "10:10");
		Dialog times = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_title_transfer), shadowOf(times).getTitle().toString());
		assertTrue(((TextView) times.findViewById(R.id.timeListTitleView)).getText().toString().contains("Estadio Metropolitano"));
		// The first connections at the change leave after the tapped train.
		assertEquals(Arrays.asList("10:20", "10:30"),
				AppTestSupport.shown((ListView) times.findViewById(R.id.timeListListView)).subList(0, 2));
	}

	@Test
	public void noChangeWithinTwoHoursWarns() throws Exception {
		ActivityTimeData activity = AppTestSupport.openTimetable(4, 20, 27, 2027, 3, 3, 10, 0);
		AppTestSupport.tapTrain(activity, "01:30"); // the last train: the next one past the change leaves at 06:00
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(activity.getString(R.string.dialog_train_change_unavailable), "Estadio Metropolitano"),
				shadowOf(warning).getMessage().toString());
	}

	@Test
	public void onACircularLineTheWayRoundPastTheListsEndFindsTheChange() throws Exception {
		// The copied database must be in place before it can be edited.
		AppTestSupport.waitForDatabase();
		// Línea 6 in two stretches, the second from Manuel Becerra (_id 14) to Príncipe Pío (19).
		String path = RuntimeEnvironment.getApplication().getDatabasePath("metroplanner_v4l.sqlite").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE STATIONS SET STRETCH = 2 WHERE LINE_UID = ? AND _id >= ?", new Object[] {3, 14});
		db.close();

		// Oporto to Moncloa: the shorter way goes back past Laguna, the list's start, to Príncipe Pío.
		ActivityTimeData activity = AppTestSupport.openTimetable(3, 11, 18, 2027, 3, 3, 10, 0);
		// 10:06 is the first train on this trip, as TimetableTest also shows.
		AppTestSupport.tapTrain(activity, "10:06");
		Dialog times = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_title_transfer), shadowOf(times).getTitle().toString());
		// The change is found at Príncipe Pío, reached only by wrapping past the start of the
		// station list.
		assertTrue(((TextView) times.findViewById(R.id.timeListTitleView)).getText().toString().contains("Príncipe Pío"));
	}
}
