package com.talterix.ui.widgets.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talterix.R;

/**
 * A dialog holding a THTimePicker (minutes and seconds); OK reports the picked pair.
 */
public class THTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Named like TimePickerDialog's listener, but the picker's values are minutes and seconds.
     */
    public interface OnTimeSetListener {
        void onTimeSet(THTimePicker view, int minute, int second);
    }

    private final THTimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    /**
     * minute and second are only the starting values. The picked pair reaches callBack on OK.
     */
    public THTimePickerDialog(Context context, OnTimeSetListener callBack, int minute, int second) {
        super(context);
        mCallback = callBack;
        mTimePicker = new THTimePicker(context);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(second);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
        // Cancel has no listener, so it only dismisses the dialog without reporting anything.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button has this listener, so reaching here always means OK was
        // pressed.
        mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentMinute(), mTimePicker.getCurrentSeconds());
    }
}
