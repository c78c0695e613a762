/*
 * Checks that the start screen's grid lists line logos in the database's LINE_ID order and leaves
 * a blank cell where one is needed. It also checks that tapping a logo opens that line's stations
 * with the line's _id in the intent. A tap on the blank cell starts nothing.
 */
package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J2: the start screen's line grid. */
@RunWith(RobolectricTestRunner.class)
public class PickLineTest {
	@Test
	public void gridShowsLinesInLineOrderAndTapOpensTheLinesStations() throws Exception {
		ActivityLineGrid activity = AppTestSupport.startAndFillGrid();
		GridView grid = activity.findViewById(R.id.lineSelectGrid);
		ListAdapter logos = grid.getAdapter();

		// LINE_ID order: Línea 1 (_id 1), Línea 6 (3), Línea 7 (4), a blank cell, then Ramal (2).
		List<Long> ids = new ArrayList<Long>();
		// Each cell's item id is the line's _id, and the blank cell has View.NO_ID.
		for (int i = 0; i < logos.getCount(); i++) ids.add(logos.getItemId(i));
		assertEquals(Arrays.asList(1L, 3L, 4L, (long) View.NO_ID, 2L), ids);
		assertEquals(View.INVISIBLE, ((View) logos.getItem(3)).getVisibility());

		// Position 1 holds Línea 6, whose _id is 3, so the stations screen must receive 3 as its
		// int extra.
		grid.performItemClick(logos.getView(1, null, grid), 1, logos.getItemId(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityLineStations.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra(App.MP_EXTRA_KEY_LINE_UID, -1));

		// The blank cell before the last logo opens nothing.
		grid.performItemClick(logos.getView(3, null, grid), 3, logos.getItemId(3));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
