/*
 * Minute-and-second picker made of two NumberPicker wheels inflated from a layout, each limited to
 * 0 to 59 and shown with two digits. A change from either wheel, or from setCurrentMinute or
 * setCurrentSecond, updates the matching cached field and then calls the registered
 * OnTimeChangedListener with both current values. The constructor installs a no-op listener before
 * it sets the clock's current minute and second, so the listener field is non-null whenever those
 * setters run. Saved instance state carries the minute alongside the superclass state.
 */
package com.talterix.ui.widgets.timepicker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.talterix.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class THTimePicker extends FrameLayout {

    /**
     * Pads values to two digits, so 5 shows as 05; both wheels share this single instance.
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", Integer.valueOf(value));
        }
    };
    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;
    private OnTimeChangedListener mOnTimeChangedListener;
    /**
     * Cached copies of the wheel values; the getters and listener calls read these fields, not the
     * pickers.
     */
    private int mCurrentMinute = 0;
    private int mCurrentSeconds = 0;

    public THTimePicker(Context context) {
        this(context, null);
    }

    public THTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public THTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this FrameLayout so the two wheels can be
        // found by id below.
        inflater.inflate(R.layout.time_picker_widget, this, true);

        mMinutePicker = (NumberPicker) findViewById(R.id.minute);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        // User scrolling stores the new minute first, so onTimeChanged reports it together with
        // the current seconds.
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentMinute = newVal;
                onTimeChanged();
            }
        });

        mSecondPicker = (NumberPicker) findViewById(R.id.seconds);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentSeconds = newVal;
                onTimeChanged();
            }
        });

        // initialize to current time
        Calendar cal = Calendar.getInstance();
        // Must come before the two setters below: each setter notifies the listener, and the field
        // would otherwise still be null at this point.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);

        // Starts at the clock's minute and second, e.g. 14:07:32 shows 07 and 32; a listener
        // registered later does not hear these initial values.
        setCurrentMinute(cal.get(Calendar.MINUTE));
        setCurrentSecond(cal.get(Calendar.SECOND));
        
        new DateFormatSymbols().getAmPmStrings();

        // The View constructor can read a disabled state from XML; calling setEnabled again pushes
        // that state down to both wheels.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    /**
     * FrameLayout does not pass its enabled state to its children, so both wheels are set here to
     * keep them in step with this container.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the minute is written, after the superclass state.
        return new SavedState(superState, mCurrentMinute);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState; restoring the minute also
        // notifies the listener through updateMinuteDisplay.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentMinute(ss.getMinute());
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public Integer getCurrentMinute() {
        return mCurrentMinute;
    }

    /**
     * Unboxes the argument into the int field, then moves the wheel and notifies the listener.
     */
    public void setCurrentMinute(Integer currentMinute) {
        this.mCurrentMinute = currentMinute;
        updateMinuteDisplay();
    }

    public Integer getCurrentSeconds() {
        return mCurrentSeconds;
    }

    public void setCurrentSecond(Integer currentSeconds) {
        this.mCurrentSeconds = currentSeconds;
        updateSecondsDisplay();
    }

    /**
     * Lets baseline-aligned layouts line this widget up by the minute wheel's text.
     */
    @Override
    public int getBaseline() {
        return mMinutePicker.getBaseline();
    }

    private void onTimeChanged() {
        mOnTimeChangedListener.onTimeChanged(this, getCurrentMinute(), getCurrentSeconds());
    }

    private void updateMinuteDisplay() {
        // NumberPicker.setValue does not fire the wheel's own change listener, so the time
        // listener is called directly on the next line.
        mMinutePicker.setValue(mCurrentMinute);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentMinute(), getCurrentSeconds());
    }

    private void updateSecondsDisplay() {
        mSecondPicker.setValue(mCurrentSeconds);
        mOnTimeChangedListener.onTimeChanged(this, getCurrentMinute(), getCurrentSeconds());
    }

    /**
     * Receives both values as ints after every change, whether it comes from the wheels or from
     * the setters.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(THTimePicker view, int minute, int second);
    }

    /**
     * Default target, so the notification calls never need a null check.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(THTimePicker view, int minute, int second) {
        }
    };

    /**
     * A save state for the {@link THTimePicker}.
     */
    private static class SavedState extends View.BaseSavedState {
        /**
         * Rebuilds SavedState from a Parcel when the view hierarchy restores its state.
         */
        public static final Creator<THTimePicker.SavedState> CREATOR = new Creator<THTimePicker.SavedState>() {
            @Override
            public THTimePicker.SavedState createFromParcel(Parcel in) {
                return new THTimePicker.SavedState(in);
            }

            @Override
            public THTimePicker.SavedState[] newArray(int size) {
                return new THTimePicker.SavedState[size];
            }
        };
        private final int mMinute;

        /**
         * Constructor called from {@link THTimePicker#onSaveInstanceState()}
         */
        private SavedState(Parcelable superState, int minute) {
            super(superState);
            mMinute = minute;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // Reads the superclass state first and then the minute, the same order writeToParcel
            // uses.
            super(in);
            mMinute = in.readInt();
        }

        public int getMinute() {
            return mMinute;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mMinute);
        }
    }
}
