package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** J4: the next trains from the first station toward the second. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
	@Test
	public void showsTheNextTrainsTowardTheSecondStation() throws Exception {
		// Línea 1 from Cuatro Caminos to Atocha, on a Wednesday at 10:00.
		ActivityTimeData activity = AppTestSupport.openTimetable(1, 2, 5, 2027, 3, 3, 10, 0);
		// The header shows the picked time, formatted with the default date-time format.
		Calendar at = (Calendar) activity.getIntent().getSerializableExtra(App.MP_EXTRA_KEY_DATETIME_SELECTION);
		assertEquals(String.format(activity.getString(R.string.screen3HeadFormat1), "Línea 1", "Cuatro Caminos", "Valdecarros",
				DateFormat.getDateTimeInstance().format(at.getTime())),
				((TextView) activity.findViewById(R.id.lineTextView)).getText().toString());
		// The header logo is Línea 1's big logo.
		assertEquals(R.drawable.logo_l1_big,
				shadowOf(((ImageView) activity.findViewById(R.id.lineImageView)).getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList("10:02", "10:12", "10:22"), trains(activity).subList(0, 3));
	}

	@Test
	public void weekdaySaturdayAndHolidayPickTheirOwnRanges() throws Exception {
		// From Plaza de Castilla, at 10:00: every 10 minutes on weekdays, 15 on Saturdays, 20 on holidays.
		assertEquals(Arrays.asList("10:10", "10:20"), trains(AppTestSupport.openTimetable(1, 1, 5, 2027, 3, 3, 10, 0)).subList(0, 2));
		assertEquals(Arrays.asList("10:15", "10:30"), trains(AppTestSupport.openTimetable(1, 1, 5, 2027, 3, 6, 10, 0)).subList(0, 2));
		assertEquals(Arrays.asList("10:20", "10:40"), trains(AppTestSupport.openTimetable(1, 1, 5, 2027, 1, 6, 10, 0)).subList(0, 2));
	}

	@Test
	public void beforeFourIsThePreviousServiceDayAndFirstTrainsMoveToTheNext() throws Exception {
		// Saturday 01:00 still runs Friday's trains; of the trains gone, only Saturday's first one shows.
		assertEquals(Arrays.asList("01:10", "01:20", "01:30", "*06:00*"), trains(AppTestSupport.openTimetable(1, 1, 5, 2027, 3, 6, 1, 0)));
	}

	@Test
	public void circularLineGoesTheShorterWayRound() throws Exception {
		// Línea 6 from Oporto to Moncloa: the way round through Laguna is shorter.
		ActivityTimeData activity = AppTestSupport.openTimetable(3, 11, 18, 2027, 3, 3, 10, 0);
		// The direction shown names Laguna, the way round that was taken.
		assertTrue(((TextView) activity.findViewById(R.id.lineTextView)).getText().toString().contains("Laguna"));
		assertEquals("10:06", trains(activity).get(0));
	}

	@Test
	public void stationWithoutTimesSaysSo() throws Exception {
		// Station 3 has no times. A toast says so and the list stays empty.
		ActivityTimeData activity = AppTestSupport.openTimetable(1, 3, 5, 2027, 3, 3, 10, 0); // from Bilbao
		assertEquals(activity.getString(R.string.screen3Noinfo), ShadowToast.getTextOfLatestToast());
		assertEquals(0, trains(activity).size());
	}

	/**
	 * Train times as the timetable's list shows them.
	 */
	private static List<String> trains(ActivityTimeData activity) {
		return AppTestSupport.shown((ListView) activity.findViewById(R.id.timesListView));
	}
}
