/*
 * Home screen that shows a grid of line logos read from the database; tapping a logo opens
 * ActivityLineStations for that line. When getLines returns null, it shows a copy-progress dialog
 * and leaves its Handler registered with the App; a later message either rebuilds the grid or
 * shows an error dialog of type MP_DIALOG_APPERROR_FINISH. An intent with the alarm action shows
 * the alarm message once, and the action is then reset. The banner ad is set up on create, and the
 * interstitial is prepared on each resume.
 */
package com.syrirex.android.metroplanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.syrirex.android.metroplanner.db.MetroDatabase;
import com.syrirex.android.metroplanner.dialog.MultiDialog;

import java.util.ArrayList;

public class ActivityLineGrid extends ActivityBase {
	private static int mNumInstances = 0;
	@SuppressLint("HandlerLeak")
	private final Handler mDbReadyHnd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == App.MP_MESSAGE_COPY_FINISHED) {
				updateLineGrid();
				MultiDialog.hideCopyProgressDlg(getSupportFragmentManager());
			} else {
				Bundle b = new Bundle();
				b.putString(App.MP_BUNDLE_KEY_MESSAGE, getString(R.string.err_copydb));
				MultiDialog.newInstance(MultiDialog.MP_DIALOG_APPERROR_FINISH, b).show(getSupportFragmentManager(), null);
			}
		}
	};
	private GridView mLineGrid = null;
	private int mInstanceId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Counts instances created in this process; nothing reads the id.
		mInstanceId = mNumInstances++;
		setContentView(R.layout.activity_line_grid);
		
		mLineGrid = (GridView)findViewById(R.id.lineSelectGrid);
		mLineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The blank placeholder cell has no id and opens nothing.
				if (v.getId() != View.NO_ID)
					startLineActivity(v.getId());
			}
		});

		View root = findViewById(R.id.lineGridRoot);
		setupOptionsMenu(root, mLineGrid);

		// Registered before updateLineGrid so that a copy finishing later is delivered here;
		// updateLineGrid unregisters it once a cursor is available.
		App.fromContext(this).setIntercomHandler(mDbReadyHnd);
		updateLineGrid();

		setupAds(this, true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent startIntent = getIntent();
		// Runs on every resume; because the action is reset after the dialog is shown, later
		// resumes do not show it again.
		checkIntentAction(startIntent);

		setupAds(this, false, true);
	}

	@Override
	protected void onDestroy() {
		// A copy that ends after this screen is gone must not reach it.
		if (App.fromContext(this).getIntercomHandler() == mDbReadyHnd)
			App.fromContext(this).setIntercomHandler(null);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is checked directly, since getIntent still returns the intent that
		// started the activity.
		checkIntentAction(intent);
	}
	
	public void updateLineGrid() {
		if (mLineGrid != null) {
			Cursor c = mDbResolver.getLines();
			// A null cursor means the database is not ready yet; the grid stays empty, with the
			// copy-progress dialog shown, until the handler calls this again.
			if (c != null) { 
				mLineGrid.setAdapter(new LineLogosAdapter(c, this));
				// Lines are loaded, so no further copy messages are needed here.
				App.fromContext(this).setIntercomHandler(null);
			} else MultiDialog.showCopyProgressDlg(getSupportFragmentManager());
		}
	}
		
	private void checkIntentAction(Intent startIntent) {
		if (App.METRO_ALARM_ACTION_OPEN_ALARM.equals(startIntent.getAction())) {
			Bundle b = new Bundle();
			b.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.dialog_title_warning));
			b.putCharSequence(App.MP_BUNDLE_KEY_MESSAGE, startIntent.getCharSequenceExtra(App.MP_BUNDLE_KEY_ALARM_MESSAGE));
			MultiDialog.showMessageDlg(b, getSupportFragmentManager());
			startIntent.setAction(Intent.ACTION_MAIN); // don't retrigger a dialog next time an activity starts up (on screen rotation, for example)
			App.fromContext(this).getAnalyticsHelper().hitAlarmWentOff();
		}
	}
	
	private void startLineActivity(int lineId) {
		Intent screen2Intent = new Intent(this, ActivityLineStations.class);
		screen2Intent.putExtra(App.MP_EXTRA_KEY_LINE_UID, lineId);
		startActivity(screen2Intent);
	}

	private class LineLogosAdapter extends BaseAdapter {
		private ArrayList<ImageView> mImageArray = new ArrayList<ImageView>();

		public LineLogosAdapter(Cursor linesCur, Context c) {
			int LINE_UID_COL_IDX = linesCur.getColumnIndexOrThrow(MetroDatabase.KEY_ID);
			int LINE_LOGO_COL_IDX = linesCur.getColumnIndexOrThrow(MetroDatabase.KEY_LINE_LOGO);

			// add logo resources to array
			for (linesCur.moveToFirst(); !linesCur.isAfterLast(); linesCur.moveToNext()) {
				long lineUid = linesCur.getLong(LINE_UID_COL_IDX);
				int logoId = linesCur.getInt(LINE_LOGO_COL_IDX);
				int resourceId = getLineLogoResourceId(logoId);
				// insert an invisible placeholder before the last logo
				if (linesCur.isLast()) {
					ImageView imageView = new ImageView(c);
					imageView.setVisibility(View.INVISIBLE);
					imageView.setClickable(false);
					mImageArray.add(imageView);
				}
				// add logo to grid
				ImageView imageView = new ImageView(c);
				Drawable d = imageView.getResources().getDrawable(resourceId);
				// The line uid becomes the view id, which the click listener reads to pick the
				// line.
				imageView.setId((int)lineUid);
				// Each cell is sized to its drawable's intrinsic size and centred without scaling.
				imageView.setLayoutParams(new AbsListView.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageDrawable(d);
				mImageArray.add(imageView);
			}
			// The adapter keeps only the views it built, so the cursor is closed here.
			linesCur.close();
		}

		@Override
		public int getCount() {
			return mImageArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mImageArray.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the prebuilt view and ignores convertView, so each position keeps its own
			// view and id.
			return mImageArray.get(position);
		}
	}
}
