/*
 * Exercises the stations screen of a line, where the first tap picks the departure station, the
 * second picks the arrival, and a date and time picker then opens the timetable. The header text
 * changes with each pick, and picked rows take the SELECTED background. Rows show line pieces in
 * the line's colour and logos of the lines that can be changed to. A rightward swipe closes the
 * screen.
 */
package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** J3: picking two stations of a line and a date and time. */
@RunWith(RobolectricTestRunner.class)
public class PickStationsTest {
	/**
	 * Background colour of a picked row. Rows not picked are transparent.
	 */
	private static final int SELECTED = Color.rgb(214, 185, 70);

	@Test
	public void twoPicksAndADateOpenTheirTimetable() throws Exception {
		ActivityLineStations activity = AppTestSupport.openLine(1);
		ListView list = activity.findViewById(R.id.lineListView);
		TextView header = activity.findViewById(R.id.headlineTextView);
		// Before any pick the header asks for the first station, and after one pick it asks for
		// the second.
		assertEquals(activity.getString(R.string.screen2HeadText1), header.getText().toString());

		AppTestSupport.tap(list, 1); // Cuatro Caminos
		assertEquals(activity.getString(R.string.screen2HeadText2), header.getText().toString());
		assertEquals(SELECTED, background(list, 1));
		AppTestSupport.tap(list, 4); // Atocha
		Calendar at = Calendar.getInstance();
		at.set(2027, Calendar.MARCH, 3, 10, 0, 0);
		at.set(Calendar.MILLISECOND, 0);
		AppTestSupport.pickDateTime(activity, at);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityTimeData.class.getName(), started.getComponent().getClassName());
		// On Línea 1 each station's id is its list position plus one, so positions 1 and 4 send
		// ids 2 and 5.
		assertEquals(1L, started.getLongExtra(App.MP_EXTRA_KEY_LINE_UID, -1));
		assertEquals(2L, started.getLongExtra(App.MP_EXTRA_KEY_STATION1_ID, -1));
		assertEquals(5L, started.getLongExtra(App.MP_EXTRA_KEY_STATION2_ID, -1));
		// The timetable receives the picked minute to the millisecond, because both the picker and
		// this calendar have zero seconds and milliseconds.
		assertEquals(at.getTimeInMillis(), ((Calendar) started.getSerializableExtra(App.MP_EXTRA_KEY_DATETIME_SELECTION)).getTimeInMillis());
	}

	@Test
	public void rowsShowTheLinePiecesInTheLineColourAndTransferLogos() throws Exception {
		ActivityLineStations activity = AppTestSupport.openLine(4); // Línea 7, in two stretches
		ListView list = activity.findViewById(R.id.lineListView);
		// Estadio Metropolitano, where the two stretches meet, appears once, giving nine rows.
		assertEquals(9, list.getAdapter().getCount()); // Estadio Metropolitano once
		int[] pieces = new int[9];
		for (int i = 0; i < 9; i++) pieces[i] = shadowOf(row(list, i).<ImageView>findViewById(R.id.stationImageView).getDrawable()).getCreatedFromResId();
		int middle = R.drawable.line_element1;
		// Row 0 starts the line, row 5 is where the stretches meet and row 8 ends it. Every other
		// row shows the plain middle piece.
		assertArrayEquals(new int[] {R.drawable.line_element2, middle, middle, middle, middle, R.drawable.line_element4,
				middle, middle, R.drawable.line_element3}, pieces);
		// A colour filter on the piece shows that it is tinted in the line's colour.
		assertTrue(row(list, 0).<ImageView>findViewById(R.id.stationImageView).getDrawable().getColorFilter() != null);

		LinearLayout changes = row(list, 1).findViewById(R.id.stationChangesView); // Guzmán el Bueno
		assertEquals(1, changes.getChildCount());
		assertEquals(R.drawable.logo_l6_big, shadowOf(((ImageView) changes.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// A station with no other lines gets an empty row of transfer logos.
		assertEquals(0, row(list, 0).<LinearLayout>findViewById(R.id.stationChangesView).getChildCount());
	}

	@Test
	public void aThirdPickStartsOverWithThatStation() throws Exception {
		ActivityLineStations activity = AppTestSupport.openLine(1);
		ListView list = activity.findViewById(R.id.lineListView);
		AppTestSupport.tap(list, 1);
		AppTestSupport.tap(list, 4);
		AppTestSupport.tap(list, 5);
		// The third tap drops both earlier picks. Row 5, station id 6, becomes the only pick, and
		// the header asks again for the second station.
		assertArrayEquals(new long[] {6L}, list.getCheckedItemIds());
		assertEquals(activity.getString(R.string.screen2HeadText2),
				((TextView) activity.findViewById(R.id.headlineTextView)).getText().toString());
		assertEquals(SELECTED, background(list, 5));
		assertEquals(Color.TRANSPARENT, background(list, 1));
	}

	@Test
	public void swipeRightClosesTheScreen() throws Exception {
		ActivityLineStations activity = AppTestSupport.openLine(1);
		long t = SystemClock.uptimeMillis();
		// The finger moves 320 pixels right and only 10 pixels down over 80 ms, well past the 100
		// pixel and 100 pixels per second thresholds of a right swipe.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 305, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 360, 310, 0));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Passing null as convertView makes the adapter build a fresh row, so it reflects the
	 * adapter's current state.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Expects a ColorDrawable background, so a row with any other background fails the cast.
	 */
	private static int background(ListView list, int position) {
		return ((ColorDrawable) row(list, position).getBackground()).getColor();
	}
}
