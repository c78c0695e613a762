/*
 * Locates, opens and queries the read-only SQLite timetable of lines, stations, train times and
 * holidays. open() settles the file path once. It prefers the app's external files folder when
 * storage is mounted and writable, and otherwise uses the internal databases folder. If opening
 * that path fails and a Handler is given, open() starts a MetroDbCopier thread. The thread clears
 * old .sqlite files, unpacks the bundled gzip asset into the path and messages the handler; open()
 * then has to be called again. Every query returns a Cursor that the caller closes, and queries
 * work only while isDbReady() is true.
 */
package com.syrirex.android.metroplanner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.syrirex.android.metroplanner.App;
import com.syrirex.android.metroplanner.R;

import java.io.File;

public class MetroDatabase {


    /**
     * Handed only to MetroDbHelper, whose onCreate and onUpgrade do nothing, so this number drives
     * no schema work.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_OUT_EXT = ".sqlite";
    /**
     * The %s is filled with App.MP_DB_VERSION, so each data version gets its own file name. The
     * extension is kept separate because MetroDbCopier deletes every file ending in
     * DATABASE_OUT_EXT in the target folder before copying.
     */
    public static final String DATABASE_OUT_NAME = "metroplanner_v%s"+DATABASE_OUT_EXT;

    /**
     * Name of the bundled asset that MetroDbCopier reads through a GZIPInputStream and writes out
     * under DATABASE_OUT_NAME.
     */
    public static final String DATABASE_IN_NAME = "metroplanner.sqlite.bin";


    public static final String DB_TABLE_LINES = "LINES";
    public static final String DB_TABLE_STATIONS = "STATIONS";
    public static final String DB_TABLE_TIMES = "TIMES";
    public static final String DB_TABLE_HOLIDAYS = "HOLIDAYS";


    /**
     * The queries here match STATIONS.LINE_UID against LINES._id, so a station row points at its
     * line by that line's _id.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_LINE_LOGO = "LOGO_ID";
    public static final String KEY_LINE_UID = "LINE_UID";
    public static final String KEY_NAME = "NAME";
    public static final String KEY_STATION_UID = "STATION_UID";
    public static final String KEY_DIRECTION_UID = "DIRECTION_UID";
    public static final String KEY_WEEKDAY = "WEEK_DAY";
    public static final String KEY_STRETCH = "STRETCH";
    public static final String KEY_CIRCULAR = "CIRCULAR";
    public static final String KEY_FIRSTTRAIN = "FIRST_TRAIN";
    public static final String KEY_LINE_ID = "LINE_ID";
    public static final String KEY_TIME = "TIME";
    public static final String KEY_DATE = "DATE";


    /**
     * Null until open() succeeds and again after close(); every query method dereferences it
     * directly.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Chosen on the first open() and reused by later calls, even if storage state has changed
     * since.
     */
    private String mDbPath = null;


    /**
     * Finds the folder Android uses for app databases by letting SQLiteOpenHelper create a
     * throwaway database named dbName plus "t". Cutting that last character off the returned path
     * leaves the path dbName would have in the same folder. Returns null if any step throws.
     */
    private String getInternalDBPath(Context ctx){
        String res = null;
        String dbName = String.format(DATABASE_OUT_NAME, App.MP_DB_VERSION);

        try{
            // HACK
            //Try to open DB to get its path
            MetroDbHelper helper = new MetroDbHelper(ctx, dbName+"t"); // add "t" to trigger db creation
            SQLiteDatabase helpDb = helper.getReadableDatabase();
            String tmpDbPath = helpDb.getPath();
            res = tmpDbPath.substring(0,tmpDbPath.length()-1);
            // Close db
            helpDb.close();
            helper.close();
            // Remove temp db
            new File(tmpDbPath).delete();
        }catch (Exception e){
            // Nothing to do it failed
        }

        return(res);
    }

    /**
     * Returns the external files folder plus the file name, or null when storage is not mounted or
     * the folder is missing or not writable. With addSeparator false, the name is glued straight
     * onto the folder path. That gives an entry in the folder's parent whose name starts with the
     * folder name, and MetroDbCopier passes false to clear that location.
     */
    public static String getExternalDBPath_legacy(Context ctx, boolean addSeparator) {
        String res = null;
        String sdState = Environment.getExternalStorageState();
        String dbName = String.format(DATABASE_OUT_NAME, App.MP_DB_VERSION);

        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File external = ctx.getExternalFilesDir(null);
            // Should probably force the creation of folders
            // But them database will still be copied to internal.
            if (external != null && external.canWrite()) {
                res = external.getAbsolutePath();
                if(addSeparator && !res.endsWith(File.separator)){
                    res += File.separator;
                }
                res += dbName;
            }
        }

        return (res);
    }

    private String getExternalDBPath(Context ctx) {
        return getExternalDBPath_legacy(ctx, true);
    }

    /**
     * Returns true only if the file opened at once. On failure with a handler, the copier thread
     * sends App.MP_MESSAGE_COPY_FINISHED or App.MP_MESSAGE_COPY_FAILED to it, and a success needs
     * another open() call. Without a handler, only a toast is shown.
     */
    public boolean open(Context ctx, Handler finishHnd) throws SQLException {
        boolean isOpen = false;
        String internalDbPath = null;

        if(mDb != null){
            // Close db if it's already open before open it again
            close();
        }

        // The internal path is worked out even when external storage wins, so the copier can clear
        // a copy left there. On later calls internalDbPath stays null and the copier skips that
        // clearing.
        if(mDbPath == null) {
            String externalDBPath = getExternalDBPath(ctx);
            internalDbPath = getInternalDBPath(ctx);
            if(externalDBPath == null){
                mDbPath = internalDbPath;
            }else{
                mDbPath = externalDBPath;
            }
        }

        try{
            mDb = SQLiteDatabase.openDatabase(
                    mDbPath, null, SQLiteDatabase.OPEN_READONLY
            );

            isOpen = true;
        }catch (Exception e){
            // database does not exist yet
        }

        // Still null here only when openDatabase threw, such as when the file is not there yet.
        if(mDb == null){
            try{
                // try to copy
                if(finishHnd != null) {
                    // Copy in background thread
                    new Thread(new MetroDbCopier(ctx, mDbPath, internalDbPath, finishHnd)).start();
                }else{
                    // Called in the main thread
                    Toast.makeText(ctx, R.string.err_copydb, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                // database doesn't exist and cannot create it
            }
        }

        return(isOpen);
    }

    /**
     * Does nothing when already closed; open() calls it before reopening.
     */
    public void close(){
        if(mDb != null){
            mDb.close();
            mDb = null;
        }
    }

    public boolean isDbReady(){
        return mDb != null;
    }

    /**
     * Every line with its name and logo id, sorted by LINE_ID rather than by _id.
     */
    public Cursor getLines(){
        return(
                mDb.query(DB_TABLE_LINES,
                        new String[] {KEY_ID, KEY_NAME, KEY_LINE_LOGO},
                        null,
                        null,
                        null,
                        null,
                        KEY_LINE_ID+" ASC"
                )
        );
    }

    public Cursor getLineLogos(){
        return(
                mDb.query(DB_TABLE_LINES,
                        new String[] {KEY_ID, KEY_LINE_LOGO},
                        null,
                        null,
                        null,
                        null,
                        KEY_LINE_ID+" ASC"
                )
        );
    }

    /** Returns all stations NAME for a given line_uid */
    public Cursor getStations(long lineUid){
        // GROUP BY NAME leaves one row per station name, so a name listed once per stretch shows
        // only once. Which _id SQLite keeps for such a group is not fixed by this query.
        return(
                mDb.query(true,
                        DB_TABLE_STATIONS,
                        new String[] {KEY_ID, KEY_NAME},
                        KEY_LINE_UID+"="+lineUid,
                        null,
                        KEY_NAME, // Group by, to avoid showing changing stations twice
                        null,
                        KEY_ID+" ASC",
                        null
                )
        );
    }

    /**
     * Unlike getStations, keeps every row of the line in _id order, so a name on two stretches
     * gives two ids.
     */
    public Cursor getStationIds(long lineUid){
        return(
                mDb.query(true,
                        DB_TABLE_STATIONS,
                        new String[] {KEY_ID, KEY_STRETCH},
                        KEY_LINE_UID+"="+lineUid,
                        null,
                        null,
                        null,
                        KEY_ID+" ASC",
                        null
                )
        );
    }

    /** Returns station count for a given line_uid */
    public Cursor getStationCount(long lineUid){
        // The cursor holds one row whose only column is the count; a line with no stations gives
        // 0.
        return(
                mDb.query(DB_TABLE_STATIONS,
                        new String[] {"count("+KEY_ID+")"},
                        KEY_LINE_UID+"="+lineUid,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /**
     * Looked up by the line's _id, so the cursor has zero or one row.
     */
    public Cursor getLineLogo(long id){
        return(
                mDb.query(true,
                        DB_TABLE_LINES,
                        new String[] {KEY_LINE_LOGO},
                        KEY_ID+"="+id,
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /** Returns the first and last stations of this line */
    public Cursor getLineDirections(long lineUid){
        // Two subqueries find the smallest and largest station _id on the line, and the result is
        // those rows in no set order. A one-station line gives one row, and an unknown line gives
        // none.
        return(
                mDb.query(DB_TABLE_STATIONS,
                        new String[] {KEY_ID, KEY_NAME},
                        KEY_ID+"=("+"SELECT MIN("+KEY_ID+") FROM "+DB_TABLE_STATIONS+" WHERE "+KEY_LINE_UID+"="+lineUid+")"+
                        " OR "+
                        KEY_ID+"=("+"SELECT MAX("+KEY_ID+") FROM "+DB_TABLE_STATIONS+" WHERE "+KEY_LINE_UID+"="+lineUid+")"
                        , // Where STATION_ID=(1st one in line_id) OR STATION_ID(Last one in LINE_ID)
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /** Get trains time for a given station & direction */
    public Cursor getTrainTimes(long stationUid, long directionUid){
        // Both ids must match. With no ORDER BY, rows come in table order, so callers that need
        // sorted times or a single WEEK_DAY sort or filter themselves.
        return(
                mDb.query(DB_TABLE_TIMES,
                        new String[] {KEY_ID, KEY_TIME, KEY_WEEKDAY, KEY_FIRSTTRAIN},
                        KEY_STATION_UID+"="+stationUid+" AND "+KEY_DIRECTION_UID+"="+directionUid,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /**
     * lineUid is matched against LINES._id, not against a LINE_UID column.
     */
    public Cursor getLineName(long lineUid){
        return (
                mDb.query(true,
                        DB_TABLE_LINES,
                        new String[] {KEY_NAME},
                        KEY_ID+"="+lineUid,
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    public Cursor getStationName(long staUid){
        return (
                mDb.query(true,
                        DB_TABLE_STATIONS,
                        new String[] {KEY_NAME},
                        KEY_ID+"="+staUid,
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    public Cursor getStationStretch(long staUid){
        return (
                mDb.query(true,
                        DB_TABLE_STATIONS,
                        new String[] {KEY_STRETCH},
                        KEY_ID+"="+staUid,
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /**
     * Self-join pairing rows of one line that share a name but lie on different stretches. A name
     * on stretch 1 (_id 10) and stretch 2 (_id 25) yields (10, 1) and (25, 2). A name on three
     * stretches yields each of its ids twice, once per other stretch.
     */
    public Cursor getStretchChangeStations(long lineUid){
        return(
                mDb.query(DB_TABLE_STATIONS + " as S1,"+ DB_TABLE_STATIONS + " as S2",
                        new String[] {"S1."+KEY_ID,"S1."+KEY_STRETCH},
                        "S1."+KEY_NAME+"=S2."+KEY_NAME+" AND S1."+KEY_LINE_UID+"=S2."+KEY_LINE_UID+" AND "+
                        "S1."+KEY_LINE_UID+"="+lineUid+" AND "+
                        "S1."+KEY_STRETCH+"!=S2."+KEY_STRETCH
                        ,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /**
     * S2 fixes the given station's name, and S1 finds rows with that name on other lines; L turns
     * those rows into line logos, sorted ascending. A station on no other line gives an empty
     * cursor, and a line holding the name twice repeats its logo.
     */
    public Cursor getLineChangeLogos(long stationUid){
        return(
                mDb.query(DB_TABLE_LINES+" as L,"+DB_TABLE_STATIONS + " as S1,"+DB_TABLE_STATIONS + " as S2",
                        new String[]{"L."+KEY_LINE_LOGO},
                        "S1."+KEY_NAME+"=S2."+KEY_NAME+" AND "+
                                "S1."+KEY_LINE_UID+"!=S2."+KEY_LINE_UID+" AND "+
                                "L."+KEY_ID+"=S1."+KEY_LINE_UID+" AND S2."+KEY_ID+"="+stationUid,
                        null,
                        null,
                        null,
                        "L."+KEY_LINE_LOGO+" ASC"
                )
        );
    }

    /**
     * Returns a cursor holding the line's CIRCULAR value, not a boolean; callers read and
     * interpret the column.
     */
    public Cursor isLineCircular(long lineUid){
        return(
                mDb.query(DB_TABLE_LINES,
                        new String[] {KEY_CIRCULAR},
                        KEY_ID+"="+lineUid,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /**
     * Every DATE in HOLIDAYS, unsorted.
     */
    public Cursor getHolidays(){
        return(
                mDb.query(DB_TABLE_HOLIDAYS,
                        new String[] {KEY_DATE},
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }

    /** Helper only used to find out the internal database path; no upgrade handling */
    private class MetroDbHelper extends SQLiteOpenHelper{
        /**
         * Used only by getInternalDBPath; with an empty onCreate, the file it opens holds no
         * tables.
         */
        MetroDbHelper(Context context, String dbName){
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // nothing to do
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing to do
        }
    }

}
