/*
 * Client side of DbContentProvider. Each method turns an operation name and its long arguments
 * into a URI under the provider's base URI and runs it through the ContentResolver. It then either
 * returns the cursor or reads it into a plain value and closes it. Scalar helpers fall back to a
 * default (-1, an empty string, or true) when the expected row is missing. The Context is held
 * weakly, so a released context makes query return null.
 */
package com.syrirex.android.metroplanner.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbResolver
{
    // ===========================================================
    // Constants
    // ===========================================================

    private final static String TAG = DbResolver.class.getSimpleName();
    public final static boolean LOG_OPERATIONS = false;
    
    /**
     * The same base URI the provider parses, so opName becomes the first path segment that the
     * provider switches on.
     */
    protected final static Uri mDbUri = DbContentProvider.BASE_URI;
    
    // ===========================================================
    // Fields
    // ===========================================================

    protected WeakReference<Context> mContextRef = null;
    
    // ===========================================================
    // Constructors
    // ===========================================================

    public DbResolver(final Context ctx)
    {
        // The weak reference keeps this resolver from holding the context alive.
        mContextRef = new WeakReference<Context>(ctx);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    protected Cursor query(final String opName, final String... args)
    {
        Cursor res = null;
        final Context ctx = mContextRef.get();
        
        if(ctx != null)
        {
            final Uri.Builder opUriBuilder = mDbUri.buildUpon().appendPath(opName);
            for (final String arg : args)
                opUriBuilder.appendPath(arg);
            final Uri uri = opUriBuilder.build();
            
            // Projection, selection and sort order are null because the provider chooses its query
            // from the path alone.
            res = ctx.getContentResolver().query(uri, null, null, null, null);
        }
        else
            Log.e(TAG, "Context was released before query for op " + opName);
        
        return res;
    }

    public Cursor getLines()
    {
        return query("getLines");
    }
    
    public Cursor getLineLogos()
    {
        return query("getLineLogos");
    }
    
    public Cursor getStations(final long lineUid)
    {
        return query("getStations", Long.toString(lineUid));
    }
    
    public Cursor getStationIds(final long lineUid)
    {
        return query("getStationIds", Long.toString(lineUid));
    }
    
    /**
     * Reads the first column of the first row, or returns -1 when the cursor has no rows.
     */
    public int getStationCount(final long lineUid)
    {
        int res = -1;
        final Cursor c = query("getStationCount", Long.toString(lineUid));
        
        if(c.moveToFirst())
            res = c.getInt(0);
        c.close();
        
        return res;
    }
    
    /**
     * A value is returned only when exactly one row comes back; zero rows or several rows give -1.
     */
    public int getLineLogo(final long id)
    {
        int res = -1;
        final Cursor line = query("getLineLogo", Long.toString(id));

        line.moveToFirst();
        if (line.getCount() == 1)
            res = line.getInt(0);
        line.close();
        
        return res;
    }
    
    public Cursor getLineDirections(final long lineUid)
    {
        return query("getLineDirections", Long.toString(lineUid));
    }
    
    public Cursor getTrainTimes(final long stationUid, final long directionUid)
    {
        return query("getTrainTimes", Long.toString(stationUid), Long.toString(directionUid));
    }
    
    /**
     * Returns an empty string unless exactly one row comes back.
     */
    public String getLineName(long lineUid)
    {
        String res = "";
        final Cursor line = query("getLineName", Long.toString(lineUid));
        
        line.moveToFirst();
        if(line.getCount() == 1)
            res = line.getString(0);
        line.close();
        
        return res;
    }
    
    public String getStationName(final long staUid)
    {
        String res = "";
        final Cursor sta = query("getStationName", Long.toString(staUid));
        
        sta.moveToFirst();
        if(sta.getCount() == 1)
            res = sta.getString(0);
        sta.close();
        
        return res;
    }
    
    /**
     * Returns -1 unless exactly one row comes back.
     */
    public int getStationStretch(long staUid)
    {
        int res = -1;
        final Cursor sta = query("getStationStretch", Long.toString(staUid));
        
        sta.moveToFirst();
        if(sta.getCount() == 1)
            res = sta.getInt(0);
        sta.close();
        
        return res;
    }
    
    /**
     * Maps each station id to its stretch, finding both columns by name; getColumnIndexOrThrow
     * throws IllegalArgumentException if either is absent. A repeated id keeps the stretch from
     * its last row, and HashMap with Long keys is used in place of SparseArray, hence the lint
     * suppression.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Long,Integer> getStretchChangeStations(final long lineUid)
    {
        final HashMap<Long,Integer> res = new HashMap<Long,Integer>();
        final Cursor c = query("getStretchChangeStations", Long.toString(lineUid));
        
        final int COL_STRETCH = c.getColumnIndexOrThrow(MetroDatabase.KEY_STRETCH);
        final int COL_ID = c.getColumnIndexOrThrow(MetroDatabase.KEY_ID);        
        
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop runs zero times and
        // an empty map is returned.
        c.moveToFirst();
        while(c.isAfterLast() == false)
        {
            res.put(Long.valueOf(c.getLong(COL_ID)), Integer.valueOf(c.getInt(COL_STRETCH)));
            
            c.moveToNext();
        }
        c.close();
        
        return res;
    }
    
    /**
     * Collects first-column values in cursor order; an empty cursor gives an empty list.
     */
    public List<Integer> getLineChangeLogos(long stationUid)
    {
        final ArrayList<Integer> res = new ArrayList<Integer>();
        final Cursor c = query("getLineChangeLogos", Long.toString(stationUid));
        
        c.moveToFirst();
        while(c.isAfterLast() == false)
        {
            res.add(Integer.valueOf(c.getInt(0)));
            
            c.moveToNext();
        }
        c.close();
        
        return res;
    }
    
    public boolean isLineCircular(long lineUid)
    {
        // Defaults to true when the cursor has no rows; otherwise any non-zero first column means
        // circular and zero means not.
        boolean res = true;
        final Cursor c = query("isLineCircular", Long.toString(lineUid));
        
        if(c.moveToFirst())
        {
            if(c.getInt(0) != 0)
                res = true;
            else
                res = false;
        }
        c.close();
        
        return res;
    }
    
    public Cursor getHolidays()
    {
        return query("getHolidays");
    }
}
