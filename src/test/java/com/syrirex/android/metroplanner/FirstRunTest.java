/*
 * Checks the first run, where the app's content provider copies its database into place while the
 * launcher screen waits. In the normal case one progress dialog shows and is hidden once the line
 * grid fills. In the failing case a non-empty folder takes the database file's place, a fresh
 * provider tries the copy again, and the warning's OK finishes the screen.
 */
package com.syrirex.android.metroplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.syrirex.android.metroplanner.db.DbContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** J1: the first run copies the gzipped database asset into place. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * startAndFillGrid returns only once the grid has an adapter. By then the progress dialog must
	 * be the only dialog ever shown, and it must be hidden.
	 */
	@Test
	public void copyShowsProgressUntilTheGridFills() throws Exception {
		AppTestSupport.startAndFillGrid();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof ProgressDialog);
		assertFalse(shown.get(0).isShowing());
	}

	@Test
	public void failedCopyWarnsAndItsOkClosesEveryScreen() throws Exception {
		// Let the copy that the app's provider started at application start finish first.
		AppTestSupport.waitForDatabase();
		Application app = RuntimeEnvironment.getApplication();
		// A folder that isn't empty stands where the database file goes, so the next copy fails.
		File db = app.getDatabasePath("metroplanner_v4l.sqlite");
		// delete() returns false when there is no file to delete, so the assertion also confirms
		// that the first copy took place; mkdirs() then turns the path into a folder holding
		// "keep".
		assertTrue(db.delete() && new File(db, "keep").mkdirs());
		// A new provider instance is set up, so the copy runs again and meets the folder.
		Robolectric.setupContentProvider(DbContentProvider.class);

		ActivityLineGrid activity = (ActivityLineGrid) AppTestSupport.startLauncher();
		// The copy finishes off the main thread, so the looper runs until the warning appears or
		// ten seconds have passed.
		assertTrue(AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.err_copydb), shadowOf(warning).getMessage().toString());

		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// OK on the copy warning finishes the launcher screen.
		assertTrue(activity.isFinishing());
	}
}
