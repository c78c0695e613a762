/*
 * Runs the app under Robolectric as its host. It starts the launcher activity through
 * AppTestSupport and waits for the line grid to fill. It then prints each visible line's id and
 * database name, and draws the whole window into a PNG. NATIVE graphics mode gives real drawing,
 * and the qualifiers fix the screen size used for the image.
 */
package com.syrirex.android.metroplanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.syrirex.android.metroplanner.db.DbResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start here, where Robolectric is its host: mvn -B -q test -Dtest=StartApp. Starts the
 * launcher activity, prints the lines its grid shows and saves the screen to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		ActivityLineGrid activity = AppTestSupport.startAndFillGrid();
		ListAdapter lines = ((GridView) activity.findViewById(R.id.lineSelectGrid)).getAdapter();
		DbResolver db = new DbResolver(activity);
		for (int i = 0; i < lines.getCount(); i++) {
			View logo = (View) lines.getItem(i);
			// The blank grid cell is invisible and is skipped. Each visible logo's view id is the
			// line id passed to getLineName.
			if (logo.getVisibility() == View.VISIBLE) System.out.println("line " + logo.getId() + ": " + db.getLineName(logo.getId()));
		}
		// The looper is run so that pending layout is finished before the window is drawn.
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		// The window's size comes from the qualifiers: 360 × 640 dp at xhdpi, which is twice the
		// base density, gives a 720 × 1280 pixel bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream needs the target folder to exist. The stream is closed even when
		// compress fails.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/start-screen.png");
	}
}
