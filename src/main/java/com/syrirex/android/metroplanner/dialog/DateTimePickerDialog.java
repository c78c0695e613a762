/*
 * Shows a title-less date and time picker set to the current moment, and on dismissal hands the
 * picked moment to the host Activity through OnDateTimePickerListener. Nothing goes back to the
 * caller of showDialog. If the host does not implement the listener, the pick is only logged.
 */
package com.syrirex.android.metroplanner.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syrirex.android.metroplanner.R;

import java.util.Calendar;

public class DateTimePickerDialog extends DialogFragment {
    private static final String TAG = DateTimePickerDialog.class.getSimpleName();

    public interface OnDateTimePickerListener{
        void onDateTimePicked(Calendar calendar);
    }

    private DatePicker mDatePicker = null;
    private TimePicker mTimePicker = null;


    /**
     * Shown without a tag or arguments, so every opening starts from the current time rather than
     * an earlier pick.
     */
    public static void showDialog(FragmentManager fm){
        Log.d(TAG, "Opening date time picker dialog");

        DateTimePickerDialog dtpd = new DateTimePickerDialog();
        dtpd.show(fm, null);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // enable requestWindowFeature to avoid dialog title
        Dialog res = super.onCreateDialog(savedInstanceState);

        // Outside touches cannot close it; the button or the back key dismisses it.
        res.setCanceledOnTouchOutside(false);
        // hide title bar
        res.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return (res);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_datetime_picker, container, false);
        mDatePicker = (DatePicker) root.findViewById(R.id.dlgDatePicker1);
        mTimePicker = (TimePicker) root.findViewById(R.id.dlgTimePicker1);

        View dismissBtn = root.findViewById(R.id.dlgTimeDateButton);

        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog.this.dismiss();
            }
        });

        // 24-hour mode is set before setDateTime, so the HOUR_OF_DAY value (0 to 23) shows as it
        // is.
        mTimePicker.setIs24HourView(true);
        setDateTime(Calendar.getInstance());

        return (root);
    }


    /**
     * Runs on every dismissal, including the back key, so the listener gets the pickers' values
     * however the dialog closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity a = getActivity();
        if(a != null) {
            if (a instanceof OnDateTimePickerListener) {
                ((OnDateTimePickerListener) a).onDateTimePicked(getDateTime());
            }else{
                Log.w(TAG, "Parent activity doesn't implement OnDateTimePickerListener");
            }
        }else{
            Log.w(TAG, "Activity null on dismiss");
        }

        super.onDismiss(dialog);
    }


    private void setDateTime(Calendar cal) {
        mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        // Calendar.MONTH and DatePicker both count months from 0, so the month passes through
        // unchanged.
        mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Starts from now and overwrites date, hour and minute, then zeroes seconds and milliseconds.
     * Picking 7:05 gives the chosen date at 07:05:00.000 in the default time zone.
     */
    private Calendar getDateTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        cal.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        cal.set(Calendar.YEAR, mDatePicker.getYear());
        cal.set(Calendar.MONTH, mDatePicker.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        Log.d(TAG, "Date & time picked: "+cal.getTime());
        return (cal);
    }
}
