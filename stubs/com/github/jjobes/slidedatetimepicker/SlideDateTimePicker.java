// Stand-in for the SlideDateTimePicker library (com.github.jjobes, not served): picks a date with
// the platform DatePickerDialog (in a support DialogFragment), then a time with TimePickerDialog,
// and hands the result, or a cancel, to the listener.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    private static final String TAG = "slideDateTimePicker";

    private final FragmentManager mFragmentManager;
    private final SlideDateTimeListener mListener;
    private final Date mInitialDate;
    private final Date mMinDate;
    private final boolean mIs24HourTime;

    private SlideDateTimePicker(Builder b) {
        mFragmentManager = b.mFragmentManager;
        mListener = b.mListener;
        mInitialDate = b.mInitialDate;
        mMinDate = b.mMinDate;
        mIs24HourTime = b.mIs24HourTime;
    }

    /**
     * No listener is checked for here. The library's show() throws a NullPointerException when no
     * listener was set.
     */
    public void show() {
        PickerFragment f = new PickerFragment();
        f.mPicker = this;
        f.show(mFragmentManager, TAG);
    }

    public static class PickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        SlideDateTimePicker mPicker;
        private final Calendar mCalendar = Calendar.getInstance();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mPicker.mInitialDate != null) {
                mCalendar.setTime(mPicker.mInitialDate);
            }
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                    mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
            if (mPicker.mMinDate != null) {
                dialog.getDatePicker().setMinDate(mPicker.mMinDate.getTime());
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mCalendar.set(year, month, day);
            TimePickerDialog time = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            mCalendar.set(Calendar.MINUTE, minute);
                            mPicker.mListener.onDateTimeSet(mCalendar.getTime());
                        }
                    }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),
                    mPicker.mIs24HourTime);
            time.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPicker.mListener.onDateTimeCancel();
                }
            });
            time.show();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            mPicker.mListener.onDateTimeCancel();
        }
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private SlideDateTimeListener mListener;
        private Date mInitialDate;
        private Date mMinDate;
        /**
         * Left unset, this stays false and gives a 12-hour clock. The library instead follows the
         * device's 24-hour setting when setIs24HourTime was never called.
         */
        private boolean mIs24HourTime;

        public Builder(FragmentManager fm) {
            mFragmentManager = fm;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            mMinDate = minDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            mIs24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
