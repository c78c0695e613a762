package com.syrirex.android.metroplanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as a launcher does and lets the first-run database copy finish.
 */
final class AppTestSupport {
	private AppTestSupport() {}

	/** Starts the activity that the manifest names for MAIN/LAUNCHER. */
	static Activity startLauncher() throws Exception {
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
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the app and waits until its line grid fills from the copied database. */
	static ActivityLineGrid startAndFillGrid() throws Exception {
		ActivityLineGrid grid = (ActivityLineGrid) startLauncher();
		GridView view = grid.findViewById(R.id.lineSelectGrid);
		if (!idleUntil(() -> view.getAdapter() != null)) throw new AssertionError("the line grid never filled");
		return grid;
	}
}
