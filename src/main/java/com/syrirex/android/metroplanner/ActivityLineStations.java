package com.syrirex.android.metroplanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrirex.android.metroplanner.db.MetroDatabase;
import com.syrirex.android.metroplanner.dialog.DateTimePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Activity shows list of line stations of selected metro or tram line.
 */
public class ActivityLineStations extends ActivityBase implements DateTimePickerDialog.OnDateTimePickerListener {

	/**
	 * Interstitial ad check handler.
	 */
	private final Runnable mInterstAdRunnable = new Runnable() {

		@Override
		public void run() {

			Log.d("InterstAdRunnable", "Checking if show interstitial");
			showInterstitialAd(null);

		}

	};
	private final Handler mUiRunHnd = new Handler();

	/**
	 * Currently selected line ID.
	 */
	private long mLineUid = -1;

	/**
	 * List control with items.
	 */
	private ListView mLineList = null;

	/**
	 * Short desciptive text over the list.
	 */
	private TextView mHeaderTextView = null;

	/**
	 * Current line color.
	 */
	private int mLineColor = -1;

	/**
	 * Event listener for a click on station in the list.
	 */
	private OnItemClickListener mClickListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Copy extras to variables.
		final Intent intent = getIntent();
		// The extra is read as an int and widened to long; -1 when absent, which the line lookups
		// below receive unchanged.
		mLineUid = intent.getIntExtra(App.MP_EXTRA_KEY_LINE_UID, -1);

		// Get color.
		mLineColor = App.MP_LINE_COLORS[mDbResolver.getLineLogo(mLineUid) - 1];

		// View layout...
		setContentView(R.layout.activity_line_stations);

		// Create listener.
		mClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ListView list = (ListView) parent;

				// Get checked items; selection is truncated to two selected
				// rows, keeping only the row just clicked when exceeded.
				int selItemsNum = list.getCheckedItemIds().length;
				// A third checked row restarts the selection with only the clicked row, so the
				// count drops back to 1 and the first/second pair is rebuilt from this station.
				if (selItemsNum > 2) {
					list.clearChoices();
					list.setItemChecked(position, true);
					selItemsNum = list.getCheckedItemIds().length;
				}

				MetroLineCursorAdapter adapter = (MetroLineCursorAdapter) mLineList.getAdapter();

				switch (selItemsNum) {

				case 0:
					// Nothing...
					mHeaderTextView.setText(R.string.screen2HeadText1);
					// Clearing the first selection also clears the second, so no highlight stays
					// behind.
					adapter.setFirstSelection(-1);
					break;

				case 1:
					mHeaderTextView.setText(R.string.screen2HeadText2);
					adapter.setFirstSelection(id);
					break;

				case 2:
					adapter.setSecondSelection(id);
					// Reached only when exactly two rows are checked; the picker's result arrives
					// in onDateTimePicked, which reads both ids from the adapter.
					DateTimePickerDialog.showDialog(getSupportFragmentManager());
					break;

				default:
					// Nothing to do.
					break;

				}

				// Notify colors...
				// Selection colors are applied in bindView, so rows must be rebound to show the
				// new highlight.
				adapter.notifyDataSetChanged();

			}

		};

		// Read controls.
		mHeaderTextView = (TextView) findViewById(R.id.headlineTextView);
		mLineList = (ListView) findViewById(R.id.lineListView);

		// Setup menu.
		View root = findViewById(R.id.lineStationsRoot);
		setupOptionsMenu(root, mLineList);

		// Setup ads.
		setupAds(this, true, false);

		// Setup swipe to right event.
		enableSwipeRightToClose();

	}

	@Override
	protected void onResume() {

		super.onResume();

		mHeaderTextView.setText(R.string.screen2HeadText1);
		// A new adapter is built on every resume, which also resets both selections to -1 and
		// unchecks all rows.
		refillLineList(mLineList, mClickListener);

		// Setup ads.
		setupAds(this, false, true);

		// Checks if show interstitial ad.
		mUiRunHnd.postDelayed(mInterstAdRunnable, App.AD_INSTERSTITIAL_DELAY_MS);

	}

	@Override
	protected void onPause() {

		// Drops the pending interstitial check so it cannot run while the activity is paused;
		// onResume posts it again.
		mUiRunHnd.removeCallbacksAndMessages(null);

		super.onPause();

	}

	/**
	 * Reads stations from DB and then adjusts the list and click listener.
	 * 
	 * @param list
	 *            List control.
	 * @param clickListener
	 *            Click listener object for control list.
	 */
	private void refillLineList(ListView list, OnItemClickListener clickListener) {

		// Get stations for current line.
		Cursor cur = mDbResolver.getStations(mLineUid);
		MetroLineCursorAdapter lineAdapter = new MetroLineCursorAdapter(this, cur, R.layout.station_row);
		lineAdapter.setLineColor(mLineColor);
		// Must be set before the list binds rows: bindView reads this map without a null check.
		lineAdapter.setStretchChangeStations(mDbResolver.getStretchChangeStations(mLineUid));

		// Setup list; the previous adapter's cursor is closed.
		if (list.getAdapter() != null)
			((CursorAdapter) list.getAdapter()).changeCursor(null);
		list.setOnItemClickListener(clickListener);
		list.setAdapter(lineAdapter);
		// The new adapter starts with no selection, so stale checked rows from the previous
		// adapter are cleared to match.
		list.clearChoices();

	}

	/**
	 * Called when correct date and time were picked up.
	 * 
	 * @param cal
	 *            Calendar data result.
	 */
	@Override
	public void onDateTimePicked(Calendar cal) {

		// Get IDs.
		MetroLineCursorAdapter adapter = (MetroLineCursorAdapter) mLineList.getAdapter();

		// Create intent...
		Intent intent = new Intent(this, ActivityTimeData.class);
		// Passed as a long, unlike the int read in onCreate; the receiver must read it with the
		// long getter.
		intent.putExtra(App.MP_EXTRA_KEY_LINE_UID, mLineUid);
		intent.putExtra(App.MP_EXTRA_KEY_STATION1_ID, adapter.getFirstSelection());
		intent.putExtra(App.MP_EXTRA_KEY_STATION2_ID, adapter.getSecondSelection());
		intent.putExtra(App.MP_EXTRA_KEY_DATETIME_SELECTION, cal);

		startActivity(intent);

	}

	/**
	 * Cursor adapter for ListView.
	 * 
	 */
	private class MetroLineCursorAdapter extends CursorAdapter {

		// Semi-transparent alpha mask for the line color.
		private final int LDA_LINE_COLOR_MASK = 0x88FFFFFF;

		/**
		 * Background for the one or two selected stations.
		 */
		private final int LDA_STATION_SELECT_COLOR = Color.rgb(214, 185, 70);

		private final int LDA_CURSOR_COL_NAME;
		private final int LDA_CURSOR_COL_ID;

		private int mResourceId = -1;
		private LayoutInflater mInflater = null;

		/**
		 * First selected station.
		 */
		private long mFirstSelId = -1;

		/**
		 * Second selected station.
		 */
		private long mSecondSelId = -1;

		/**
		 * Dictionary of stations which should be stretched for change.
		 */
		private Map<Long, Integer> mStretchStations = null;

		/**
		 * Preloaded line logos as drawables.
		 */
		private SparseArray<Drawable> mPreloadedLineLogos = new SparseArray<Drawable>();

		// Station graphics resources.
		private Drawable mStationDra1 = null;
		private Drawable mStationDra2 = null;
		private Drawable mStationDra3 = null;
		private Drawable mStationDra4 = null;

		// Paddings of line image - 0 to 3 dp.
		private final int LDA_LINE_IMG_PADDING_DP_LEFT;
		private final int LDA_LINE_IMG_PADDING_DP_TOP;
		private final int LDA_LINE_IMG_PADDING_DP_RIGHT;
		private final int LDA_LINE_IMG_PADDING_DP_BOTTOM;

		// Line info.
		private final int LDA_CURSOR_COL_LOGO_ID;

		/**
		 * Creates adapter.
		 * 
		 * @param context
		 *            Context of the activity.
		 * @param c
		 *            Cursor with data.
		 * @param resourceId
		 *            ID of resource.
		 */
		public MetroLineCursorAdapter(Context context, Cursor c, int resourceId) {

			// Row views are rebuilt from this cursor; column indices below are resolved once and
			// reused for every row.
			super(context, c);

			// Save params...
			mInflater = LayoutInflater.from(context);
			mResourceId = resourceId;

			// Fill column info.
			LDA_CURSOR_COL_NAME = c.getColumnIndexOrThrow(MetroDatabase.KEY_NAME);
			LDA_CURSOR_COL_ID = c.getColumnIndexOrThrow(BaseColumns._ID);

			// Preload images.
			Resources res = context.getResources();
			mStationDra1 = res.getDrawable(R.drawable.line_element1);
			mStationDra2 = res.getDrawable(R.drawable.line_element2);
			mStationDra3 = res.getDrawable(R.drawable.line_element3);
			mStationDra4 = res.getDrawable(R.drawable.line_element4);

			// Paddings...
			final float SCREEN_DENSITY = context.getResources().getDisplayMetrics().density;
			// dp to pixels rounded to nearest: at density 1.5, 3 dp gives (int)(4.5 + 0.5) = 5 px.
			LDA_LINE_IMG_PADDING_DP_LEFT = (int) ((0 * SCREEN_DENSITY) + 0.5f);
			LDA_LINE_IMG_PADDING_DP_TOP = (int) ((2 * SCREEN_DENSITY) + 0.5f);
			LDA_LINE_IMG_PADDING_DP_RIGHT = (int) ((3 * SCREEN_DENSITY) + 0.5f);
			LDA_LINE_IMG_PADDING_DP_BOTTOM = (int) ((2 * SCREEN_DENSITY) + 0.5f);

			// Prepare logos...
			final Cursor curLogos = mDbResolver.getLineLogos();
			LDA_CURSOR_COL_LOGO_ID = curLogos.getColumnIndexOrThrow(MetroDatabase.KEY_LINE_LOGO);
			// Every logo is decoded once here so bindView only looks up drawables; a logo id
			// missing from this set yields a null image.
			for (curLogos.moveToFirst(); curLogos.isAfterLast() == false; curLogos.moveToNext()) {
				int logoId = curLogos.getInt(LDA_CURSOR_COL_LOGO_ID);
				mPreloadedLineLogos.put(logoId, res.getDrawable(getLineLogoResourceId(logoId)));
			}
			// Only this local cursor is closed; the station cursor stays owned by the adapter.
			curLogos.close();

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Inflated without a parent, so layout params from the row root are not applied.
			View v = mInflater.inflate(mResourceId, null);

			ViewRefHolder ref = new ViewRefHolder();
			ref.txtView = (TextView) v.findViewById(R.id.stationTextView);
			ref.imgView = (ImageView) v.findViewById(R.id.stationImageView);
			ref.lineChView = (LinearLayout) v.findViewById(R.id.stationChangesView);

			v.setTag(ref);

			return v;

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Get references.
			ViewRefHolder ref = (ViewRefHolder) view.getTag();

			// Station name.
			ref.txtView.setText(cursor.getString(LDA_CURSOR_COL_NAME));

			// Manual update of line chart and stations colors.
			long stationId = cursor.getLong(LDA_CURSOR_COL_ID);
			Drawable d;

			// Stretch stations take precedence over the first/last end pieces, so a change station
			// at either end still gets the stretch graphic.
			if (mStretchStations.containsKey(stationId))
				d = mStationDra4;
			else if (cursor.isFirst())
				d = mStationDra2;
			else if (cursor.isLast())
				d = mStationDra3;
			else
				d = mStationDra1;

			// Update graphics.
			int lineIconWidth = d.getIntrinsicWidth();
			int lineIconHeight = d.getIntrinsicHeight();
			ImageView imgView = ref.imgView;
			// Params are replaced on every bind because the chosen drawable, and so its size,
			// differs between rows.
			imgView.setLayoutParams(new LinearLayout.LayoutParams(lineIconWidth, lineIconHeight));
			imgView.setScaleType(ScaleType.CENTER);
			imgView.setImageDrawable(d);

			// Update change graphics.
			LinearLayout ll = ref.lineChView;
			List<Integer> changeLineLogoIds = mDbResolver.getLineChangeLogos(stationId);

			// Both branches clear the container because recycled rows may still hold logos from
			// another station.
			if (changeLineLogoIds.size() > 0) {

				// Initial clean.
				ll.removeAllViews();

				// Fill change images.
				for (Integer logoId : changeLineLogoIds) {
					ImageView lineImg = new ImageView(context);
					lineImg.setImageDrawable(mPreloadedLineLogos.get(logoId.intValue()));
					lineImg.setScaleType(ScaleType.FIT_CENTER);
					lineImg.setPadding(LDA_LINE_IMG_PADDING_DP_LEFT, LDA_LINE_IMG_PADDING_DP_TOP,
							LDA_LINE_IMG_PADDING_DP_RIGHT, LDA_LINE_IMG_PADDING_DP_BOTTOM);
					// Logos are square, sized to the line graphic's height so they line up with
					// the row.
					ll.addView(lineImg, lineIconHeight, lineIconHeight);
				}

			} else {

				// Removes change data.
				ll.removeAllViews();

			}

			// Set colors.
			if (stationId == mFirstSelId || stationId == mSecondSelId) {
				view.setBackgroundColor(LDA_STATION_SELECT_COLOR);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

		}

		/**
		 * Sets color of line.
		 * 
		 * @param color
		 *            Color of the current line.
		 */
		public void setLineColor(int color) {

			// Set special filter.
			PorterDuffColorFilter cf = new PorterDuffColorFilter(color & LDA_LINE_COLOR_MASK, PorterDuff.Mode.SRC_ATOP);
			// The filter changes shared drawables, so it applies to every row that uses them,
			// including rows already bound.
			mStationDra1.setColorFilter(cf);
			mStationDra2.setColorFilter(cf);
			mStationDra3.setColorFilter(cf);
			mStationDra4.setColorFilter(cf);

		}

		/**
		 * Sets stretch change stations.
		 * 
		 * @param map
		 *            Map of stretched stations.
		 */
		public void setStretchChangeStations(Map<Long, Integer> map) {
			mStretchStations = map;
		}

		/**
		 * Sets first selected station id.
		 * 
		 * @param id
		 *            ID of the selected station.
		 */
		public void setFirstSelection(long id) {

			mFirstSelId = id;
			// A new first pick always invalidates the second.
			mSecondSelId = -1;

		}

		/**
		 * Sets second selected station id.
		 * 
		 * @param id
		 *            ID of the selected station.
		 */
		public void setSecondSelection(long id) {
			mSecondSelId = id;
		}

		/**
		 * Gets first selected station id.
		 * 
		 * @return ID of the first selected station.
		 */
		public long getFirstSelection() {
			return mFirstSelId;
		}

		/**
		 * Gets second selected station id.
		 * 
		 * @return ID of the second selected station.
		 */
		public long getSecondSelection() {
			return mSecondSelId;
		}

		class ViewRefHolder {
			TextView txtView = null;
			ImageView imgView = null;
			LinearLayout lineChView = null;
		}

	}

}
