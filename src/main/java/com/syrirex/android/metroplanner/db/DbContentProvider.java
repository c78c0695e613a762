/*
 * Read-only ContentProvider that serves the metro database by operation name. The first URI path
 * segment selects a MetroDatabase method, and later segments are parsed as its long arguments.
 * assureDbAdapter creates and opens the adapter and hands it mHnd. A COPY_FINISHED message on mHnd
 * reopens the adapter if needed and notifies every cursor registered on ALL_DB_URI, and each
 * message is forwarded to the App intercom handler. Insert, delete, update and getType do nothing.
 */
package com.syrirex.android.metroplanner.db;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syrirex.android.metroplanner.App;

import java.util.List;

public class DbContentProvider extends ContentProvider
{
    // ===========================================================
    // Constants
    // ===========================================================

    private final static String TAG = DbContentProvider.class.getSimpleName();
    
    // Has to match the authority defined in the AndroidManifest.xml
    protected final static String AUTHORITY_NAME = "com.syrirex.android.metroplanner.db.provider";
    protected final static String URI_STRING = "content://" + AUTHORITY_NAME;
    protected final static Uri BASE_URI = Uri.parse(URI_STRING);
    /**
     * Serves both as the notification URI set on every returned cursor and as the URI notified
     * after a copy, so the two uses must stay the same value.
     */
    protected final static Uri ALL_DB_URI = BASE_URI.buildUpon().appendPath("*").build();
    
    /**
     * Copied from App.LOG_ENABLED, which is false, so logd, loge and logw print nothing.
     */
    private final static boolean LOG = App.LOG_ENABLED;

    // ===========================================================
    // Fields
    // ===========================================================
    
    @SuppressLint("HandlerLeak")
    private final Handler mHnd = new Handler()
    {
        // Built without a Looper argument, the Handler is bound to the looper of the thread that
        // constructs the provider, so this method runs on that thread whichever thread sent the
        // message.
        @Override
        public void handleMessage(Message msg)
        {
            final Context ctx = getContext();
            
            // This handler is here for executing actions in the provider thread upon DB copied
            
            if(msg.what == App.MP_MESSAGE_COPY_FINISHED)
            {
                logd("Copy finished. Reopening DB and notifying resolver");
                
                // Reopens only if the adapter's last open returned false; an adapter already
                // marked open is left as it is before cursors on ALL_DB_URI are notified.
                assureDbAdapter();
                
                // Notify notificable Cursors
                ctx.getContentResolver().notifyChange(ALL_DB_URI, null);
            }
            
            // Call optional provided Handler in lazyboy UI
            final Handler interHnd = App.fromContext(ctx).getIntercomHandler();
            // Every message code, not only COPY_FINISHED, is passed on as an empty message when a
            // UI handler has been registered in App.
            if(interHnd != null)
                interHnd.sendEmptyMessage(msg.what);
        }
    };
    
    private MetroDatabase mDbAdapter = null;
    private boolean mDbAdapterIsOpen = false;
    
    // ===========================================================
    // Constructors
    // ===========================================================
    
    public DbContentProvider()
    {
        logd("DbContentProvider created");
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean onCreate()
    {
        // Returning false from onCreate tells the system that the provider failed to load.
        assureDbAdapter();
        logd("Open DB returned: " + String.valueOf(mDbAdapterIsOpen));
        
        return mDbAdapterIsOpen;
    }
    
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, 
            final String[] selectionArgs, final String sortOrder)
    {
        Cursor res = null;
        final List<String> pathStrs = uri.getPathSegments();
        final String opName = pathStrs.get(0);
        
        if(!TextUtils.isEmpty(opName))
        {
            // While the database is not ready, every query returns null instead of a cursor.
            if(mDbAdapter.isDbReady())
            {
                if(opName.equals("getLines"))
                    res = mDbAdapter.getLines();
                else if(opName.equals("getLineLogos"))
                    res = mDbAdapter.getLineLogos();
                else if(opName.equals("getStations"))
                    res = mDbAdapter.getStations(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getStationIds"))
                    res = mDbAdapter.getStationIds(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getStationCount"))
                    res = mDbAdapter.getStationCount(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getLineLogo"))
                    res = mDbAdapter.getLineLogo(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getLineDirections"))
                    res = mDbAdapter.getLineDirections(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getTrainTimes"))
                    res = mDbAdapter.getTrainTimes(Long.parseLong(pathStrs.get(1)), Long.parseLong(pathStrs.get(2)));
                else if(opName.equals("getLineName"))
                    res = mDbAdapter.getLineName(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getStationName"))
                    res = mDbAdapter.getStationName(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getStationStretch"))
                    res = mDbAdapter.getStationStretch(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getStretchChangeStations"))
                    res = mDbAdapter.getStretchChangeStations(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getLineChangeLogos"))
                    res = mDbAdapter.getLineChangeLogos(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("isLineCircular"))
                    res = mDbAdapter.isLineCircular(Long.parseLong(pathStrs.get(1)));
                else if(opName.equals("getHolidays"))
                    res = mDbAdapter.getHolidays();
                else
                    loge("Received query URI with unsupported operation name: " + uri);
            }
            else
                logw("DB not ready yet, ignornig query: " + uri);
        }
        else
            loge("Received query URI with no operation name: " + uri);
        
        // Only a non-null cursor is registered, so it is told to reload when the handler notifies
        // ALL_DB_URI after a copy.
        if(res != null)
            res.setNotificationUri(getContext().getContentResolver(), ALL_DB_URI);
        
        return res;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Nothing is ever written: insert returns null, and delete and update report 0 rows.
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
    
    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }
    
    // ===========================================================
    // Methods
    // ===========================================================
    
    protected void assureDbAdapter()
    {
        // Three cases are handled: create and open a new adapter, retry open on an existing
        // adapter whose last open failed, or do nothing when it is already open. mDbAdapterIsOpen
        // is only ever assigned the result of the latest open call.
        final Context ctx = this.getContext();
        if(mDbAdapter == null)
        {
            mDbAdapter = new MetroDatabase();
            mDbAdapterIsOpen = mDbAdapter.open(ctx, mHnd);
            
            logd("MetroDatabase created and opened");
        }
        else if(mDbAdapterIsOpen == false)
        {
            mDbAdapterIsOpen = mDbAdapter.open(ctx, mHnd);
            
            logd("MetroDatabase already existed. Opened");
        }
        else
            logd("MetroDatabase already existed and was open");
    }
    
    private void logd(String msg)
    {
        if(LOG)
            Log.d(TAG, msg);
    }
    
    private void loge(String msg)
    {
        if(LOG)
            Log.e(TAG, msg);
    }
    
    private void logw(String msg)
    {
        if(LOG)
            Log.w(TAG, msg);
    }

}
