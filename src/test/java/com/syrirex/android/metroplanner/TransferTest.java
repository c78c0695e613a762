package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		AppTestSupport.tapTrain(activity, "10:10");
		Dialog times = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_title_transfer), shadowOf(times).getTitle().toString());
		assertTrue(((TextView) times.findViewById(R.id.timeListTitleView)).getText().toString().contains("Estadio Metropolitano"));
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
}
