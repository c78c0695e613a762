/*
 * Shows the train departures for one station of a metro line toward one end of the line, and lets
 * the user set an alarm for a chosen departure. onCreate reads the line, source and destination
 * station ids and the query time from the intent. initializeTimeData then picks the end station
 * the trip heads toward (mDirectionId) and the stations between source and destination where the
 * stretch changes (mStretchStaIds); it runs before any header or timetable query. onResume builds
 * the sorted timetable with prepareTimeData, which filters database rows by weekday range,
 * holidays and a service day that crosses midnight. Tapping a row stores it in mSelTrainTime, may
 * open connection dialogs through checkStretchChangeTimes, and the add-alarm item opens a time
 * picker whose result arrives in onTimeSet.
 */
package com.syrirex.android.metroplanner;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syrirex.android.metroplanner.db.MetroDatabase;
import com.syrirex.android.metroplanner.dialog.MultiDialog;
import com.syrirex.android.metroplanner.dialog.TimeDialogCallbacks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityTimeData extends ActivityBase implements TimePickerDialog.OnTimeSetListener, TimeDialogCallbacks {

    public static final String TAG = ActivityTimeData.class.getSimpleName();

    public static final String    MP_DATE_FORMAT_HOLIDAYS = "yyyy-MM-dd";
    /**
     * Largest gap allowed between the selected train and the first departure at a stretch-change
     * station for a connection to be offered: 7,200,000 ms is two hours.
     */
    public static final int       MP_TIME_MAX_TRAIN_CHANGE_MILLISEC = 7200000;
    /**
     * Highest DAY_OF_WEEK value of the default calendar; isInWeekdayRange wraps day numbers past
     * it back to the start of the week. With Calendar's SUNDAY=1 to SATURDAY=7 it is 7.
     */
    public static final int       MP_TIME_MAX_DAYOFWEEK   = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_WEEK);

    /**
     * Weekday ranges looked up by name from the timetable's weekday and first-train columns. Each
     * holds an inclusive start and end day as Calendar day constants, walked forward with
     * wrap-around, so an end before the start crosses the week boundary (Saturday to Sunday covers
     * two days, Sunday to Saturday all seven), plus a flag telling whether the range also runs on
     * holidays.
     */
    protected final WeekDayRange[] WEEKDAY_VALUES = new WeekDayRange[] {
        new WeekDayRange("Dom-a-Dom" , Calendar.SUNDAY   , Calendar.SUNDAY   , true),
        new WeekDayRange("Lun-a-Sab" , Calendar.MONDAY   , Calendar.SATURDAY , false),
        new WeekDayRange("Lun-a-Dom" , Calendar.SUNDAY   , Calendar.SATURDAY , true),
        new WeekDayRange("Lun-a-Jue" , Calendar.MONDAY   , Calendar.THURSDAY , false),
        new WeekDayRange("Lun-a-Vie" , Calendar.MONDAY   , Calendar.FRIDAY   , false),
        new WeekDayRange("Vie-a-Sab" , Calendar.FRIDAY   , Calendar.SATURDAY , false),
        new WeekDayRange("Vie-a-Vie" , Calendar.FRIDAY   , Calendar.FRIDAY   , false),
        new WeekDayRange("Sab-a-Sab" , Calendar.SATURDAY , Calendar.SATURDAY , false),
        new WeekDayRange("Sab-a-Dom" , Calendar.SATURDAY , Calendar.SUNDAY   , true),
        new WeekDayRange("Dom-a-Jue" , Calendar.SUNDAY   , Calendar.THURSDAY , true),
        new WeekDayRange("Dom-a-Vie" , Calendar.SUNDAY   , Calendar.FRIDAY   , true)
    };

    /**
     * The first-train column is resolved against the same table, so both columns share one set of
     * range names.
     */
    protected final WeekDayRange[] FIRSTTRAIN_VALUES = WEEKDAY_VALUES;

    /**
     * Formats dates as yyyy-MM-dd with a fixed locale so they can be compared as plain strings
     * with the first column of the holidays cursor.
     */
    private final SimpleDateFormat mHolidaysFormatter = new SimpleDateFormat(MP_DATE_FORMAT_HOLIDAYS, Locale.US);
    private final DateFormat       mDateTimeFormatter = DateFormat.getDateTimeInstance();

    // Intent data
    private long           mLineUid       = -1;
    private long           mSrcStationId  = -1;
    private long           mDstStationId  = -1;
    /**
     * Id of the end station the trip heads toward, first or last in the line's station order;
     * stays -1 when initializeTimeData can't place both stations.
     */
    private long           mDirectionId   = -1;
    private Calendar       mQueryCal      = null;
    /**
     * Station id to stretch number for each station between source and destination where a new
     * stretch begins; left null when the two stations are not both found on the line or are the
     * same.
     */
    private Map<Long,Integer> mStretchStaIds = null;

    // Data for dialog
    private TrainTimeInfo  mSelTrainTime  = null;
    /**
     * Departures at a stretch-change station, kept here so getDialogListAdapter can give them to
     * the transfer dialog after it is shown.
     */
    private List<TrainTimeInfo> mStretchChangeTimes = null;

    // UI elements
    private ImageView      mSelLineImg      = null;
    private TextView       mSelLineTxt      = null;
    private ListView       mTimesList       = null;

    //===============================================
    // Lifecycle

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_data);

        // Intent extras
        Intent mySelfIntent = getIntent();
        mLineUid       = mySelfIntent.getLongExtra(App.MP_EXTRA_KEY_LINE_UID, -1L);
        mSrcStationId  = mySelfIntent.getLongExtra(App.MP_EXTRA_KEY_STATION1_ID, -1L);
        mDstStationId  = mySelfIntent.getLongExtra(App.MP_EXTRA_KEY_STATION2_ID, -1L);
        // The query time arrives as a serialized Calendar; without it the current time is used, so
        // the list starts from now.
        mQueryCal      = (Calendar)mySelfIntent.getSerializableExtra(App.MP_EXTRA_KEY_DATETIME_SELECTION);
        if (mQueryCal == null) {
            mQueryCal = Calendar.getInstance();
        }

        // UI Elements
        mSelLineImg      = findViewById(R.id.lineImageView);
        mSelLineTxt      = findViewById(R.id.lineTextView);
        mTimesList       = findViewById(R.id.timesListView);

        // Timetable list: context menu, disable scrollbar fade, set click listener
        mTimesList.setScrollbarFadingEnabled(false);
        registerForContextMenu(mTimesList);
        // A plain tap opens the same context menu as a long press, so both paths go through
        // onCreateContextMenu.
        mTimesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                openContextMenu(view);
            }
        });

        // Data initialization and fill views from db
        initializeTimeData();
        // initializeTimeData must have run before this point, since getHeaderText names the
        // direction station from mDirectionId.
        mSelLineImg.setImageResource(getLineLogoResourceId(mDbResolver.getLineLogo(mLineUid)));
        mSelLineTxt.setText(getHeaderText(mLineUid, mSrcStationId, mDirectionId));

        View vRoot = findViewById(R.id.activityTimeRoot);
        setupOptionsMenu(vRoot);
        setupAds(this, true, false);

        enableSwipeRightToClose();
    }

     // onCreate

    @Override
    protected void onResume() {
        super.onResume();

        // Fill time data and use adapter
        List<TrainTimeInfo> timeList = prepareTimeData(mSrcStationId, mDirectionId, mQueryCal);
        // The timetable is rebuilt on every resume from the unchanged query time and the direction
        // found in onCreate.
        mTimesList.setAdapter(new TrainTimesAdapter(this, R.layout.time_row, timeList));

        setupAds(this, false, true);
    }

    // onResume

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if ( v == mTimesList ) {
            int selTimePos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            // The selected row is kept in mSelTrainTime because the alarm is created later, in
            // onTimeSet, after the time picker returns.
            mSelTrainTime = (TrainTimeInfo)mTimesList.getItemAtPosition(selTimePos);

            // Add a dialog to select here if user wants to enable a train change
            checkStretchChangeTimes(mSelTrainTime);

            // Any transfer or warning dialogs from checkStretchChangeTimes have already been shown
            // here; the header then shows the selected time, starred when it is a first train.
            menu.setHeaderTitle(String.format(getString(R.string.menu_header_context), mSelTrainTime.toString()));
            menu.add(0, App.MP_MENU_ADD_ALARM_ID, 0, R.string.menu_addalarm);
            menu.add(0, App.MP_MENU_CANCEL_ID, 0, R.string.menu_cancel);
          }
    }

    // onCreateContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;

        switch ( item.getItemId() ) {
            case App.MP_MENU_ADD_ALARM_ID:
                // The picker starts from the selected train's time; the hours and minutes picked
                // come back in onTimeSet and are passed to MetroAlarmManager as foreHours and
                // foreMins.
                Calendar timeCal = (mSelTrainTime != null) ? mSelTrainTime.trainCal : null;
                MultiDialog.showTimePickerDlg(timeCal, getSupportFragmentManager());
                break;
            case App.MP_MENU_CANCEL_ID:
                // Cancel only closes the menu and reports the item as handled.
                res = true;
                break;
            default:
                res = super.onContextItemSelected(item);
                break;
        }

        return res;
    }

    // onContextItemSelected

    //===============================================
    // End Lifecycle

    private String getHeaderText(long lineId, long staId, long dirId) {
        // Fills the screen header format with the line name, the given station's name, the
        // direction station's name and the query date-time in the default locale format.
        return String.format(getString(R.string.screen3HeadFormat1),
                             mDbResolver.getLineName(lineId),
                             mDbResolver.getStationName(staId),
                             mDbResolver.getStationName(dirId),
                             mDateTimeFormatter.format(mQueryCal.getTime()));
    }

    // getHeaderText

    private void initializeTimeData() {
        // Finds the cursor positions of source and destination in the line's station order, then
        // decides which end of the line the trip runs toward. If either station is missing or both
        // are the same, mDirectionId and mStretchStaIds keep their initial values.
        int      srcPos      = -1;
        int      dstPos      = -1;
        boolean  directToFirst = true;

        Cursor   stationsCur  = mDbResolver.getStationIds(mLineUid);
        final int CUR_POS_ID = stationsCur.getColumnIndexOrThrow(MetroDatabase.KEY_ID);

        // Get first station index from current uid station
        stationsCur.moveToFirst();
        while ( !stationsCur.isAfterLast() ) {
            if ( stationsCur.getLong(CUR_POS_ID) == mSrcStationId ) {
                srcPos = stationsCur.getPosition();
                break;
            }
            stationsCur.moveToNext();
        }

        // Get second station index guess direction of time list and path
        stationsCur.moveToFirst();
        while ( !stationsCur.isAfterLast() ) {
            if ( stationsCur.getLong(CUR_POS_ID) == mDstStationId ) {
                dstPos = stationsCur.getPosition();
                break;
            }
            stationsCur.moveToNext();
        }

        if ( srcPos >= 0 && dstPos >= 0 && srcPos != dstPos ) {

            // Depending line circular shape, decide which station is the direction
            if ( mDbResolver.isLineCircular(mLineUid) ) {
                final int STATION_COUNT = mDbResolver.getStationCount(mLineUid);
                // On a circular line the two ways round are compared: directDist walks along the
                // list, roundDist goes through the wrap point. For 10 stations, source 1 and
                // destination 8: directDist is 7 and roundDist is (10 - 8) + 1 = 3, so the else
                // branch runs.
                int directDist = Math.abs(srcPos-dstPos);
                int roundDist = (STATION_COUNT - Math.max(srcPos, dstPos)) + Math.min(srcPos, dstPos);
                if ( directDist <= roundDist ) {
                    directToFirst = (srcPos >= dstPos);
                } else {
                    // When the way through the wrap point is shorter, the direction depends only
                    // on which half of the list the source sits in: source 1 of 10 gives 1 <= 8,
                    // so the walk goes backwards through 0 and 9 to 8; source 8 gives 8 <= 1,
                    // false, so it goes forward through 9 and 0 to 1.
                    directToFirst = srcPos <= (STATION_COUNT - 1 - srcPos);
                }
            }
            else {
                // On a linear line the trip heads toward the first station exactly when the source
                // comes after the destination in list order.
                directToFirst = (srcPos >= dstPos);
            }

            // Get direction id and stretch change stations ids
            if ( directToFirst ) {
                // Heading toward the first station means walking the cursor backwards from source
                // to destination; the first row's id becomes the direction station.
                stationsCur.moveToFirst();
                mDirectionId = stationsCur.getLong(CUR_POS_ID);
                mStretchStaIds = getStretchChanges(stationsCur, srcPos, dstPos, TrainDirection.DIRECTION_BACKWARDS);
            } else {
                // Otherwise the last row's id is the direction station and the walk goes forward.
                stationsCur.moveToLast();
                mDirectionId = stationsCur.getLong(CUR_POS_ID);
                mStretchStaIds = getStretchChanges(stationsCur, srcPos, dstPos, TrainDirection.DIRECTION_FORWARD);
            }

        }
        stationsCur.close();

    }

    // initializeTimeData

    /**
     * Iterate between two stations collecting stations stretch changes. Will return the stations uids where each
     * new stretch begins.
     *
     * @param stationsCur Station list cursor
     * @param srcPos Source station position in cursor
     * @param dstPos Destination station position in cursor
     * @param dir The direction where iterating: forward or backwards
     *
     * @return Map with stations Ids where stretch change and each new stretch number
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long,Integer> getStretchChanges(Cursor stationsCur, int srcPos, int dstPos, TrainDirection dir ){
        // Stays empty when the stretch never changes between the two stations.
        Map<Long,Integer> res = new HashMap<>();
        final int CUR_POS_ID = stationsCur.getColumnIndexOrThrow(MetroDatabase.KEY_ID);
        final int CUR_POS_STRETCH = stationsCur.getColumnIndexOrThrow(MetroDatabase.KEY_STRETCH);
        int prevStretch = -1;

        switch ( dir ) {
        case DIRECTION_FORWARD:
            // Starts one past the source; the modulo sends a source at the last position to
            // position 0, e.g. source 9 of 10 starts at 0.
            stationsCur.moveToPosition((srcPos + 1) % stationsCur.getCount());
            // Source and destination are left out; only stations strictly between them are
            // checked. The first station visited only sets prevStretch, so a change is recorded at
            // the first station whose stretch differs from the one before it. On a circular line
            // the walk wraps past the end of the list.
            while ( stationsCur.getPosition() != dstPos ) {
                long staId = stationsCur.getLong(CUR_POS_ID);
                int  stretchId = stationsCur.getInt(CUR_POS_STRETCH);
                // Example: stretches 1, 1, 2, 2 at positions 3 to 6 with source 2 and destination
                // 7: position 3 sets prevStretch to 1, position 4 matches, position 5 records its
                // id with stretch 2, position 6 matches, and the loop stops at 7.
                if ( prevStretch >= 0 && stretchId != prevStretch ) {
                    res.put(staId, stretchId);
                }
                prevStretch = stretchId;
                if ( !stationsCur.moveToNext() ) stationsCur.moveToFirst();
            }
            break;
        case DIRECTION_BACKWARDS:
            // Starts one before the source, adding the count before the modulo so source 0 goes to
            // the last position: for 10 stations, (0 + 10 - 1) % 10 = 9. The walk mirrors the
            // forward case, wrapping from the first row to the last.
            stationsCur.moveToPosition((srcPos + stationsCur.getCount() - 1) % stationsCur.getCount());
            while ( stationsCur.getPosition() != dstPos ) {
                long staId = stationsCur.getLong(CUR_POS_ID);
                int  stretchId = stationsCur.getInt(CUR_POS_STRETCH);
                if ( prevStretch >= 0 && stretchId != prevStretch ) {
                    res.put(staId, stretchId);
                }
                prevStretch = stretchId;
                if ( !stationsCur.moveToPrevious() ) stationsCur.moveToLast();
            }
            break;
        default:
            // Ignore invalid enum direction
            break;
        }

        return res;

    }

    // getStretchChanges

    /**
     * Checks for posible train change, based on selTime reached from previous station. If changing
     * stretch, a dialog will be shown to user to set the exact train to select, or to dismiss.
     *
     * @param selData Selected train time
     */
    void checkStretchChangeTimes(TrainTimeInfo selData) {
        // For each stretch-change station on the trip, the departures from that station after the
        // selected train's time are fetched; since prepareTimeData sorts them, the first is the
        // earliest connection. Each station opens its own dialog.
        if ( mStretchStaIds.size() > 0 ) {
            Iterator<Long> it = mStretchStaIds.keySet().iterator();

            while ( it.hasNext() ) {
                long strStaId = it.next();
                Bundle diagArgs = new Bundle();

                List<TrainTimeInfo> timeDataList = prepareTimeData(strStaId, mDirectionId, selData.trainCal);
                  // A connection is offered only when there is a departure and it leaves less than
                  // two hours after the selected train; otherwise a warning dialog names the
                  // station.
                  if(!timeDataList.isEmpty() && ((timeDataList.get(0).trainCal.getTimeInMillis() - selData.trainCal.getTimeInMillis()) < MP_TIME_MAX_TRAIN_CHANGE_MILLISEC)) {
                    diagArgs.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.dialog_title_transfer));
                    diagArgs.putString(App.MP_BUNDLE_KEY_TIMELIST_TXT, getHeaderText(mLineUid, strStaId, mDirectionId));
                    // The list goes in the field rather than the bundle; the times-list dialog
                    // reads it back through getDialogListAdapter.
                    mStretchChangeTimes = timeDataList;
                    MultiDialog.newInstance(MultiDialog.MP_DIALOG_TIMES_LIST, diagArgs).show(getSupportFragmentManager(), null);
                } else {
                   String msg = String.format(getString(R.string.dialog_train_change_unavailable), mDbResolver.getStationName(strStaId));
                    diagArgs.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.dialog_title_warning));
                    diagArgs.putString(App.MP_BUNDLE_KEY_MESSAGE, msg);
                    MultiDialog.newInstance(MultiDialog.MP_DIALOG_APPERROR, diagArgs).show(getSupportFragmentManager(), null);
                }
            }
        }
    }

    // checkStretchChangeTimes

    private List<TrainTimeInfo> prepareTimeData(long staId, long dirId, Calendar earliestTime) {
        // Builds the departures from staId toward dirId that follow earliestTime, dated on real
        // calendar days, filtered by weekday range and holidays and sorted earliest first. An
        // empty timetable shows a toast and yields an empty list.
        TrainTimeInfo     tInfo;
        String            timeStr, weekdayStr, firstTrainStr;
        final int         COL_TIME;
        final int         COL_WEEKDAY;
        final int         COL_FIRSTTRAIN;
        Calendar          currentCal, tomorrowCal, yesterdayCal;
        int currentDay, nextDay;
        boolean           holidayToday     = false;
        boolean           holidayTomorrow  = false;
        boolean           holidayYesterday = false;

        // Check if selected station has more than one stretch (train change)
        Map<Long, Integer> stretchStations = mDbResolver.getStretchChangeStations(mLineUid);
        // If staId is a station where the stretch changes and its stretch differs from the
        // destination's, the query moves to the change station in the destination's stretch; if
        // several match, the last one seen in the map's iteration wins.
        if ( stretchStations.containsKey(staId) ) {
            int dstStretch = mDbResolver.getStationStretch(mDstStationId);
            if ( dstStretch != stretchStations.get(staId)) {
                // Select proper station in the destination stretch
                for ( Map.Entry<Long, Integer> strStaItem : stretchStations.entrySet() ) {
                    if ( strStaItem.getValue() == dstStretch ) {
                        staId = strStaItem.getKey();
                    }
                }
            }
        }

        // Adapter params
        Cursor cur = mDbResolver.getTrainTimes(staId, dirId);
        COL_TIME = cur.getColumnIndexOrThrow(MetroDatabase.KEY_TIME);
        COL_WEEKDAY = cur.getColumnIndexOrThrow(MetroDatabase.KEY_WEEKDAY);
        COL_FIRSTTRAIN = cur.getColumnIndexOrThrow(MetroDatabase.KEY_FIRSTTRAIN);

        // Data params
        ArrayList<TrainTimeInfo> trainList = new ArrayList<>();
        // The caller's Calendar is cloned so shifting days here never alters mQueryCal or the
        // selected train's time.
        currentCal = (Calendar) earliestTime.clone();
        tomorrowCal = (Calendar) currentCal.clone();
        yesterdayCal = (Calendar) currentCal.clone();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);

        // Check whether yesterday, today or tomorrow are holidays
        Cursor holCur = mDbResolver.getHolidays();
        // Each holiday row's first column is compared as a yyyy-MM-dd string against yesterday,
        // today and tomorrow; a row matching none of them is ignored.
        String tomorrowDayStr = mHolidaysFormatter.format(tomorrowCal.getTime());
        String todayDayStr = mHolidaysFormatter.format(currentCal.getTime());
        String yesterdayDayStr = mHolidaysFormatter.format(yesterdayCal.getTime());
        holCur.moveToFirst();
        while (!holCur.isAfterLast()) {
            String holDateStr = holCur.getString(0);
            if (holDateStr.equals(todayDayStr)) {
                holidayToday = true;
            } else if (holDateStr.equals(tomorrowDayStr)) {
                holidayTomorrow = true;
            } else if (holDateStr.equals(yesterdayDayStr)) {
                holidayYesterday = true;
            }
            holCur.moveToNext();
        }
        holCur.close();

        if (cur.moveToFirst()) {

            // Time format is HH:MM (24h)
            timeStr = cur.getString(COL_TIME);
            // The colon position is taken from the first row and reused for all rows, so every
            // time must share the same HH:MM layout.
            int hourMinSepIndx = timeStr.indexOf(':');
            int trainHour, trainMinute;

            currentDay = currentCal.get(Calendar.DAY_OF_WEEK);
            nextDay = tomorrowCal.get(Calendar.DAY_OF_WEEK);

            // Before 4am the service day started yesterday: shift day and holiday references back one day
            if ( currentCal.get(Calendar.HOUR_OF_DAY) < App.MP_TIME_DAY_CHANGE_HRS ) {
                // Example: a query on Tuesday before the day-change hour treats Monday as the
                // current service day and Tuesday as the next, and shifts the holiday flags the
                // same way.
                nextDay = currentDay;
                currentDay = yesterdayCal.get(Calendar.DAY_OF_WEEK);
                holidayTomorrow = holidayToday;
                holidayToday = holidayYesterday;
            }


            while ( !cur.isAfterLast() ) {
                timeStr = cur.getString(COL_TIME);
                weekdayStr = cur.getString(COL_WEEKDAY);
                firstTrainStr = cur.getString(COL_FIRSTTRAIN);
                trainHour = Integer.parseInt(timeStr.substring(0, hourMinSepIndx));
                trainMinute = Integer.parseInt(timeStr.substring(hourMinSepIndx + 1));
                Calendar trainCal = (Calendar)currentCal.clone();
                trainCal.set(Calendar.HOUR_OF_DAY, trainHour);
                trainCal.set(Calendar.MINUTE, trainMinute);
                trainCal.set(Calendar.SECOND, 0);

                // Service day runs from 4am to 3:59am of the next calendar day
                if ( currentCal.get(Calendar.HOUR_OF_DAY) >= App.MP_TIME_DAY_CHANGE_HRS ) {
                    // Events from 4am to 11pm today, and from 12am to 3:59am next day
                    if ( trainHour < App.MP_TIME_DAY_CHANGE_HRS ) {
                        // Example: with a query at 22:00, a 00:30 train is dated the next calendar
                        // day and so counts as still ahead.
                        trainCal.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
                else {
                    // Events from 12am today until 3:59am today, and 4am to 11pm yesterday
                    if ( trainHour >= App.MP_TIME_DAY_CHANGE_HRS ) {
                        // Example: with a query at 01:00, a 21:00 train is dated the previous
                        // calendar day and so has already left.
                        trainCal.add(Calendar.DAY_OF_YEAR, -1);
                    }
                }

                // A train still ahead is checked against the current service day. A train already
                // gone moves one day on and is checked against the next service day, but only for
                // rows with a first-train value; other past rows are dropped. Example: at 22:00 on
                // Monday such a 21:00 row becomes Tuesday 21:00, tested against Tuesday and
                // holidayTomorrow.
                if ( trainCal.after(currentCal) ) {
                    tInfo = getIfInWeekdayRange(weekdayStr, firstTrainStr, trainCal, currentDay, holidayToday);
                } else if ( firstTrainStr != null ) {
                    trainCal.add(Calendar.DAY_OF_YEAR, 1);
                    tInfo = getIfInWeekdayRange(weekdayStr, firstTrainStr, trainCal, nextDay, holidayTomorrow);
                } else {
                    tInfo = null;
                }
                if ( tInfo != null ) {
                    trainList.add(tInfo);
                }
                cur.moveToNext();
            }
        } else {
            Toast.makeText(this, R.string.screen3Noinfo, Toast.LENGTH_SHORT).show();
        }
        cur.close();

        // Sort: earliest to later times in the day
        Collections.sort(trainList, new Comparator<TrainTimeInfo>() {
                @Override
                public int compare(TrainTimeInfo t1, TrainTimeInfo t2) {
                    // The millisecond difference is cast to int; all times lie within a few days
                    // of the query, well below the int limit of about 24 days.
                    return (int)(t1.trainCal.getTimeInMillis() - t2.trainCal.getTimeInMillis());
                }
            });

        return trainList;
    }

    // prepareTimeData

    private TrainTimeInfo getIfInWeekdayRange(String rangeName, String firstTrainStr, Calendar trainCal, int dayNum, boolean holiday)
    {
        // Returns a TrainTimeInfo only when the row's weekday range applies on dayNum, or, on a
        // holiday, when the range's holiday flag is set; an unknown range name drops the row.
        // Example: a Monday-to-Friday row on a non-holiday Saturday calls
        // isInWeekdayRange(SATURDAY, MONDAY, FRIDAY), which is false, so null is returned.
        boolean  toAdd = false;
        TrainTimeInfo res = null;

        // Find weekday range by name and check if the day is in that estabilished range
        WeekDayRange wDayRange = null;
        for (WeekDayRange wr : WEEKDAY_VALUES) {
            if (wr.name.equals(rangeName)) {
                wDayRange = wr;
                break;
            }
        }

        if (wDayRange != null) {
            // On a holiday the day of the week is ignored and only the holiday flag decides.
            if (holiday) {
                toAdd = wDayRange.holidays;
            } else {
                toAdd = isInWeekdayRange(dayNum, wDayRange.fromDayNum, wDayRange.toDayNum);
            }
        }

        if (toAdd) {
            boolean firstTrain = false;

            // The first-train mark follows the same rule against the first-train column's range; a
            // null or unknown name leaves the train unmarked.
            if (firstTrainStr != null) {
                // Determine firstTrain by getting the range
                WeekDayRange firstTrainRange = null;
                for (WeekDayRange wr : FIRSTTRAIN_VALUES) {
                    if (wr.name.equals(firstTrainStr)) {
                        firstTrainRange = wr;
                        break;
                    }
                }

                if (firstTrainRange != null) {
                    if (holiday) {
                        firstTrain = firstTrainRange.holidays;
                    } else {
                        firstTrain = isInWeekdayRange(dayNum, firstTrainRange.fromDayNum, firstTrainRange.toDayNum);
                    }
                }
            }

            if (toAdd) {
                res = new TrainTimeInfo(trainCal, firstTrain);
            }
        }

        return res;
    }

    //getIfInWeekdayRange

    private boolean isInWeekdayRange(int dayNum, int fromDayNum, int toDayNum) {
        // Walks day numbers forward from fromDayNum, wrapping after the week's last day, until
        // dayNum is reached; meeting toDayNum first means dayNum lies outside. A dayNum equal to
        // fromDayNum or toDayNum counts as inside.
        boolean res = false;

        // Wrap example with 7 days: for Saturday to Sunday and dayNum Sunday, iDay steps from 7 to
        // (7 + 1) % 7 = 1 and stops, so it is inside; with dayNum Monday the walk reaches 1, which
        // is toDayNum, and returns false.
        for ( int iDay=fromDayNum; dayNum != iDay; iDay = (iDay + 1 > MP_TIME_MAX_DAYOFWEEK) ? (iDay + 1) % MP_TIME_MAX_DAYOFWEEK : iDay + 1 ) {
            if ( iDay == toDayNum ) {
                return res;
            }
        }
        res = true;

        return res;
    }

    // isInWeekdayRange

    @Override
    public void onTimeSet(TimePicker view, int foreHour, int foreMinute) {
        // Called by the time picker opened from the add-alarm item; mSelTrainTime is the row
        // chosen when the context menu opened. The alarm combines the picked hours and minutes
        // with the names of the source station, line and direction station.
        MetroAlarmManager.AlarmData ad = new MetroAlarmManager.AlarmData();
        ad.foreHours = foreHour;
        ad.foreMins = foreMinute;
        ad.directionName = mDbResolver.getStationName(mDirectionId);
        ad.lineName = mDbResolver.getLineName(mLineUid);
        ad.stationName = mDbResolver.getStationName(mSrcStationId);
        ad.trainCal = mSelTrainTime.trainCal;

        // The picked hours and minutes are folded into one minute count, used in the confirmation
        // text and the analytics hit.
        int totalForeMinutes = ad.foreHours * App.MP_TIME_MINUTES_PER_HOUR + ad.foreMins;
        String msg = String.format(getString(R.string.dialog_alarm_confirmation), mSelTrainTime.toString(), ad.stationName, ad.lineName, ad.directionName, totalForeMinutes);

        MetroAlarmManager.MetroAlarmSetRes result = MetroAlarmManager.setMetroAlarm(this, ad);
        // Failure and past-time results each show an error dialog; only success shows the
        // confirmation and records the analytics hit.
        switch ( result ) {
        case SETALARM_RESULT_FAILURE:
            MultiDialog.showAppErrorDlg(getString(R.string.dialog_err_msg_noalarm), getSupportFragmentManager());
            break;
        case SETALARM_RESULT_PAST:
            MultiDialog.showAppErrorDlg(getString(R.string.dialog_err_msg_pastalarm), getSupportFragmentManager());
            break;
        case SETALARM_RESULT_OK:
            Bundle info = new Bundle();
            info.putString(App.MP_BUNDLE_KEY_MESSAGE, msg);
            MultiDialog.newInstance(MultiDialog.MP_DIALOG_MESSAGE_FINISH, info).show(getSupportFragmentManager(), null);
            App.fromContext(this).getAnalyticsHelper().hitAlarmSet(totalForeMinutes);
        default:
            break;

        }
    }

    // onTimeSet

    @Override
    public ListAdapter getDialogListAdapter() {
        // Called by the times-list dialog; returns the list that checkStretchChangeTimes left in
        // mStretchChangeTimes, so it must be set before the dialog asks.
        return new TrainTimesAdapter(this, R.layout.time_row, mStretchChangeTimes);
    }

    // getDialogListAdapter

    //===============================================
    // Data Source
    private enum TrainDirection {
        /**
         * Order in which getStretchChanges walks the station cursor: forward toward the last
         * station, backwards toward the first.
         */
        DIRECTION_FORWARD,
        DIRECTION_BACKWARDS
    }

    /**
     * One departure: its full date and time and whether it is marked as a first train.
     */
    private class TrainTimeInfo {
        public Calendar trainCal = null;
        public boolean firstTrain = false;

        public TrainTimeInfo(Calendar cal, boolean f) {
            trainCal = cal;
            firstTrain = f;
        }

        @Override
        public String toString() {
            // This text fills the list rows and the menu header: the formatted time, wrapped in
            // asterisks for a first train, or null when there is no time.
            String res = null;
            if ( trainCal != null ) {
                if ( firstTrain ) {
                    res = "*" + formatTrainTime(trainCal) + "*";
                } else {
                    res = formatTrainTime(trainCal);
                }
            }
            return res;
        }
    }

    // Adapter for time list
    private class TrainTimesAdapter extends BaseAdapter {

        /**
         * Adapts a list of departures to rows of the given layout; item ids are simply list
         * positions.
         */
        private LayoutInflater mInflater    = null;
        private int            mLayoutId    = -1;
        List<TrainTimeInfo>    mList        = null;

        public TrainTimesAdapter(Context ctx, int resId, List<TrainTimeInfo> list) {
            mInflater = LayoutInflater.from(ctx);
            mLayoutId = resId;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if ( v == null) {
                // Recycled rows are reused; a new row is inflated only when none is given.
                v = mInflater.inflate(mLayoutId, null);
            }
            ((TextView)v.findViewById(R.id.timeTextView)).setText(mList.get(position).toString());
            return v;
        }
    }

    // TrainTimesAdapter

    private class WeekDayRange {
        /**
         * A named span of weekdays from fromDayNum to toDayNum inclusive, as Calendar day
         * constants, plus whether it also applies on holidays.
         */
        public String name = null;
        public int fromDayNum = -1;
        public int toDayNum = -1;
        public boolean holidays = false;

        public WeekDayRange(String n, int f, int t, boolean h) {
            name = n;
            fromDayNum = f;
            toDayNum = t;
            holidays = h;
        }
    }

    //===============================================

}
