/*
 * Builds each dialog kind in two steps. onCreateDialog constructs the dialog for the type id
 * stored in the arguments, then prepareDialog fills in titles, messages and adapters from the same
 * bundle. The static helpers pack arguments and show a new fragment. Only the copy progress dialog
 * gets a tag, which is how hideCopyProgressDlg finds it later. The _FINISH alert kinds end the app
 * after an interstitial ad, while the other alerts only dismiss.
 */
package com.syrirex.android.metroplanner.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.syrirex.android.metroplanner.ActivityBase;
import com.syrirex.android.metroplanner.App;
import com.syrirex.android.metroplanner.R;

import java.util.Calendar;

/**
 * One DialogFragment for several dialog kinds, chosen by the App.MP_BUNDLE_KEY_DIALOG_TYPE
 * argument. The host Activity must be an ActivityBase, and for some kinds it must also implement
 * the matching callbacks.
 */
public class MultiDialog extends DialogFragment {
    // Dialogs
    public static final int MP_DIALOG_COPYPROGRESS = 1;
    public static final int MP_DIALOG_TIMEPICK = 2;
    public static final int MP_DIALOG_APPERROR = 3;
    public static final int MP_DIALOG_MESSAGE = 4;
    public static final int MP_DIALOG_TIMES_LIST = 5;
    public static final int MP_DIALOG_MESSAGE_FINISH = 6;
    public static final int MP_DIALOG_APPERROR_FINISH = 7;
    /**
     * Tag shared by showCopyProgressDlg and hideCopyProgressDlg to show and later find the
     * progress dialog.
     */
    private static final String TAG_DLG_PROGRESS = "MP_DIALOG_COPYPROGRESS";

    private static final String TAG = MultiDialog.class.getSimpleName();


    /**
     * Type id and extras travel in the fragment arguments, which the framework keeps across
     * recreation, so onCreateDialog can rebuild the same dialog after a rotation.
     */
    public static MultiDialog newInstance(int dlgTypeId, Bundle onPrepareArgs){
        MultiDialog res = new MultiDialog();
        Bundle args = new Bundle();

        args.putInt(App.MP_BUNDLE_KEY_DIALOG_TYPE, dlgTypeId);

        if(onPrepareArgs != null){
            // Extra arguments are merged after the type id, so a caller key
            // App.MP_BUNDLE_KEY_DIALOG_TYPE would overwrite it.
            args.putAll(onPrepareArgs);
        }

        res.setArguments(args);

        return(res);
    }


    /**
     * The bundle should carry App.MP_BUNDLE_KEY_MESSAGE and may carry App.MP_BUNDLE_KEY_TITLE;
     * prepareDialog reads both.
     */
    public static void showMessageDlg(Bundle msgBundle, FragmentManager fm){
        Log.d(TAG, "Opening message dialog");
        newInstance(MP_DIALOG_MESSAGE, msgBundle).show(fm, null);
    }
    /**
     * Gets the warning title, as no title key is put in the bundle.
     */
    public static void showAppErrorDlg(String errMsg, FragmentManager fm){
        Log.d(TAG, "Opening app error dialog");

        Bundle info = new Bundle();
        info.putString(App.MP_BUNDLE_KEY_MESSAGE, errMsg);

        newInstance(MP_DIALOG_APPERROR, info).show(fm, null);
    }
    /**
     * date is the train time. When it is null, onCreateDialog shows an error toast and builds no
     * dialog.
     */
    public static void showTimePickerDlg(Calendar date, FragmentManager fm){
        Log.d(TAG, "Opening time picker dialog");
        Bundle b = new Bundle();
        b.putSerializable(App.MP_BUNDLE_KEY_CALENDAR, date);
        newInstance(MP_DIALOG_TIMEPICK, b).show(fm, null);
    }
    public static void showCopyProgressDlg(FragmentManager fm){
        Log.d(TAG, "Opening copy progress dialog");
        newInstance(MP_DIALOG_COPYPROGRESS, null).show(fm, TAG_DLG_PROGRESS);
    }



    /**
     * Looks the dialog up by tag, so it is found even after the fragment was recreated. A failed
     * lookup, cast or dismiss is logged, not thrown.
     */
    public static void hideCopyProgressDlg(FragmentManager fm){
        try {
            DialogFragment f = (DialogFragment) fm.findFragmentByTag(TAG_DLG_PROGRESS);
            if (f != null) {
                Log.d(TAG, "Closing copy progress dialog");
                f.dismiss();
            }else{
                Log.d(TAG, "Copy progress dialog wasn't on screen");
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while hiding copy progress dialog", e);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog res = null;
        // The cast fails if the host is not an ActivityBase; with no attached Activity, the method
        // returns null.
        ActivityBase act = (ActivityBase) getActivity();
        if(act != null) {
            Bundle args = getArguments();
            // A missing type reads as 0, which no constant uses, so it falls to the default plain
            // dialog.
            int id = args.getInt(App.MP_BUNDLE_KEY_DIALOG_TYPE);
            switch (id) {
                case MP_DIALOG_TIMES_LIST: {
                    res = super.onCreateDialog(savedInstanceState);

                    // The layout is set here so prepareDialog can find its title, text and list
                    // views.
                    res.setContentView(R.layout.timelist_dialog);
                    res.setCanceledOnTouchOutside(false); // Prevent close on outside press
                    res.setCancelable(true); // button press can cancel it

                    final Dialog dialogRef = res;
                    Button btn = (Button) res.findViewById(R.id.timeListButton);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogRef.dismiss();
                        }
                    });
                    break;
                }
                case MP_DIALOG_COPYPROGRESS: {
                    // Indeterminate spinner with no count. Because it is cancelable, back can
                    // close it before the copy ends, and hideCopyProgressDlg then finds nothing.
                    ProgressDialog proDiag = new ProgressDialog(act, 0);
                    proDiag.setIndeterminate(true);
                    proDiag.setCancelable(true);
                    proDiag.setTitle(R.string.dialog_copyprogress_title);
                    proDiag.setMessage(getString(R.string.dialog_copyprogress_msg));
                    res = proDiag;
                    break;
                }
                case MP_DIALOG_TIMEPICK: {
                    // create alarm time dialog
                    final Calendar trainTime = (Calendar) args.getSerializable(App.MP_BUNDLE_KEY_CALENDAR);
                    if(trainTime != null) {
                        // The host Activity is cast to OnTimeSetListener and receives the chosen
                        // hours and minutes on confirm. The picker starts at 0:00 in 24-hour mode
                        // until prepareDialog moves it.
                        TimePickerDialog tpDiag = new TimePickerDialog(act, (TimePickerDialog.OnTimeSetListener) act, 0, 0, true) {
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                super.onTimeChanged(view, hourOfDay, minute);
                                // calculate alarm time and set it in the title
                                Calendar alCal = (Calendar) trainTime.clone();
                                // The picked hours and minutes count back from the train time, so
                                // a train at 08:30 with 0:10 picked titles 08:20. Working on a
                                // clone keeps trainTime intact for the next change.
                                alCal.add(Calendar.HOUR_OF_DAY, -hourOfDay);
                                alCal.add(Calendar.MINUTE, -minute);
                                this.setTitle(String.format(view.getContext().getString(R.string.dialog_timepick_title), ActivityBase.formatTrainTime(alCal)));
                            }
                        };
                        tpDiag.setCanceledOnTouchOutside(false); // Prevent close on outside press
                        tpDiag.setCancelable(true); // button press can cancel it
                        tpDiag.setMessage(getString(R.string.dialog_timepick_emptymsg));
                        res = tpDiag;
                    }else{
                        // res stays null here; prepareDialog rereads the calendar and skips this
                        // case, so no dialog is built.
                        Toast.makeText(act,
                                R.string.toast_timepick_error,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case MP_DIALOG_APPERROR:
                case MP_DIALOG_MESSAGE:
                case MP_DIALOG_MESSAGE_FINISH:
                case MP_DIALOG_APPERROR_FINISH: {
                    // The _FINISH variants differ from their plain kinds only in what OK does.
                    boolean toFinish = false;
                    if (id == MP_DIALOG_MESSAGE_FINISH || id == MP_DIALOG_APPERROR_FINISH) {
                        toFinish = true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);

                    // Error kinds default to the warning title and message kinds to the message
                    // title; prepareDialog may replace either.
                    builder.setTitle((id == MP_DIALOG_APPERROR || id == MP_DIALOG_APPERROR_FINISH) ? R.string.dialog_title_warning : R.string.dialog_title_message);

                    // Not cancelable, so only OK closes it. A message is set at build time so the
                    // alert has a message view that prepareDialog's setMessage can fill.
                    builder.setCancelable(false).setMessage("");

                    DialogInterface.OnClickListener clickListener;
                    if(toFinish){
                        // OK dismisses first, then asks the ActivityBase for an interstitial ad;
                        // the app's activities are finished only from onAdClosed.
                        clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                act.showInterstitialAd(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        App.fromContext(act).finishAllActivities();
                                    }
                                });
                            }
                        };

                    }else{
                        clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        };
                    }

                    builder.setPositiveButton(R.string.dialog_button_ok, clickListener);

                    res = builder.create();

                    break;
                }
                default: {
                    res = super.onCreateDialog(savedInstanceState);
                    break;
                }
            }

            // Called for every kind with the new dialog, which is null for a time pick without a
            // calendar.
            prepareDialog(id, res, args);
        }

        return(res);
    }


    /**
     * The casts assume the dialog class that onCreateDialog built for the same id.
     */
    protected void prepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case MP_DIALOG_TIMES_LIST: {
                // The host Activity must also implement TimeDialogCallbacks to supply the list
                // adapter. Title and header text come from App.MP_BUNDLE_KEY_TITLE and
                // App.MP_BUNDLE_KEY_TIMELIST_TXT.
                dialog.setTitle(args.getString(App.MP_BUNDLE_KEY_TITLE));
                ((TextView) dialog.findViewById(R.id.timeListTitleView)).setText(args.getString(App.MP_BUNDLE_KEY_TIMELIST_TXT));
                ((ListView) dialog.findViewById(R.id.timeListListView))
                        .setAdapter(((TimeDialogCallbacks) getActivity()).getDialogListAdapter());
                break;
            }
            case MP_DIALOG_TIMEPICK: {
                Calendar trainTime = (Calendar) args.getSerializable(App.MP_BUNDLE_KEY_CALENDAR);
                if(trainTime != null) {
                    TimePickerDialog tpDiag = (TimePickerDialog) dialog;
                    // Set a sensible initial time
                    tpDiag.updateTime(0, 10);
                    // Replaces the empty-time message set in onCreateDialog with one showing the
                    // train time.
                    tpDiag.setMessage(getString(R.string.dialog_timepick_msg, ActivityBase.formatTrainTime(trainTime)));
                }
                break;
            }
            case MP_DIALOG_APPERROR:
            case MP_DIALOG_MESSAGE:
            case MP_DIALOG_MESSAGE_FINISH:
            case MP_DIALOG_APPERROR_FINISH: {
                // messages
                AlertDialog ad = (AlertDialog) dialog;
                if(args != null) {
                    String title = args.getString(App.MP_BUNDLE_KEY_TITLE);
                    if(title != null){
                        // A custom title replaces the default warning or message title.
                        ad.setTitle(title);
                    }
                    // A bundle without the message key leaves the message as whatever getString
                    // returns for an absent key.
                    ad.setMessage(args.getString(App.MP_BUNDLE_KEY_MESSAGE));
                }
                break;
            }
            default: {
                break;
            }
        }
    }


}
