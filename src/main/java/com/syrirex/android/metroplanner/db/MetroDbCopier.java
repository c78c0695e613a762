package com.syrirex.android.metroplanner.db;

import android.content.Context;
import android.os.Handler;

import com.syrirex.android.metroplanner.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Runs off the main thread: deletes old database files, unpacks the gzipped asset to mPath, then
 * reports the result to the handler.
 */
public class MetroDbCopier implements Runnable{
    private static final String TAG = MetroDbCopier.class.getSimpleName();

    private static final int DB_COPY_BUFFER_SIZE = 8192;


    private String mPath = null;
    private String mClearPath = null;
    private Context mContext = null;
    private Handler mHnd = null;

    public MetroDbCopier(Context ctx, String usePath, String clearPath, Handler finishHnd) {
        // The application context is used so an Activity is not kept alive by this thread.
        this.mContext = ctx.getApplicationContext(); // App context, so the Activity isn't leaked
        this.mPath = usePath;
        this.mClearPath = clearPath;
        this.mHnd = finishHnd;
    }

    @Override
    public void run() {
        boolean res;
        int copyMsgRes = App.MP_MESSAGE_COPY_FAILED;

        // Delete previous database if it still exists
        // Including old backups
        if(mClearPath != null && !mClearPath.equals(mPath)){
            deleteDatabaseFiles(mContext, mClearPath);
        }
        deleteDatabaseFiles(mContext, mPath);

        // Also delete it if still on old location
        String legacyPath = MetroDatabase.getExternalDBPath_legacy(mContext, false);
        if(legacyPath != null){
            deleteDatabaseFiles(mContext, legacyPath);
        }

        // Copy database from asset
        res = copyDatabase(mContext, mPath);
        if(res) {
            copyMsgRes = App.MP_MESSAGE_COPY_FINISHED;
        }

        // The handler must not be null.
        mHnd.sendEmptyMessage(copyMsgRes);
    }

    /**
     * This deletes every ".sqlite" file in the parent folder, not only this database. A null
     * listing is caught by the catch block below.
     */
    private void deleteDatabaseFiles(Context ctx, String databasePath){
        try {
            File dir = new File(databasePath).getParentFile();

            if (dir != null){
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // let's keep it simple and only filter the extension
                        return(filename.endsWith(MetroDatabase.DATABASE_OUT_EXT));
                    }
                });
                for(File file : files){
                    file.delete();
                }
            }
        }catch (Exception e){
            return;
        }
    }

    /**
     * The asset is gzip-compressed, so it is unpacked while copying. The target folder must
     * already exist.
     */
    private boolean copyDatabase(Context ctx, String databasePath) {
        boolean res = false;
        InputStream is = null;
        OutputStream os = null;

        try {
            //Open your local db as the input stream
            if(databasePath != null) {
                is = ctx.getAssets().open(MetroDatabase.DATABASE_IN_NAME);
                GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(is));

                //Open the empty db as the output stream
                os = new FileOutputStream(databasePath);

                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[DB_COPY_BUFFER_SIZE];
                int length;
                // Loops until read returns -1 at end of stream. A return of 0 also stops it, which
                // GZIPInputStream does not return for a buffer of this size.
                while ((length = zis.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                //Close the streams
                os.flush();
                os.close();
                zis.close();
                // Set only after the streams close without error; a copy that stops halfway leaves
                // a partial file and returns false.
                res = true;
            }
        } catch (Exception e) {
            // Reported as a failure to the handler, whose screen shows the error.
        } finally {
            // Streams left open by a failed copy
            try {
                if(os != null) os.close();
                if(is != null) is.close();
            } catch (Exception e) {
                // Nothing more to release
            }
        }

        return(res);
    }
}
