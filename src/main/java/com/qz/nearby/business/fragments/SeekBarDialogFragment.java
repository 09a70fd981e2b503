/*
 * Shows a dialog for choosing a money amount from 0 to 100, either with a seek bar confirmed by OK
 * or with one tap on a preset or last-used amount. Every path reports the choice through a single
 * OnSeekBarDialogFragmentClickListener.onResult. The title, starting value and listener are held
 * only in instance fields, so setValue and setListener must be called before the dialog is built
 * in onCreateDialog. mSeekValue is shared state: setValue seeds it, the seek bar overwrites it on
 * every move, and the OK button reads it.
 */
package com.qz.nearby.business.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class SeekBarDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(SeekBarDialogFragment.class);

    /**
     * Callback for every chosen amount; it may be null, in which case a choice only closes the
     * dialog.
     */
    private OnSeekBarDialogFragmentClickListener mListener;
    /**
     * Current amount in the range 0..100, kept equal to the seek bar's progress once the dialog
     * exists.
     */
    private int mSeekValue;
    private String mTitle;

    public static SeekBarDialogFragment newInstance() {
        return new SeekBarDialogFragment();
    }

    public SeekBarDialogFragment() { }

    /**
     * Must run before the dialog is created, because onCreateDialog reads mTitle and mSeekValue;
     * an empty or null title is rejected with IllegalStateException.
     */
    public void setValue(String title, int value) {
        if (TextUtils.isEmpty(title)) {
            throw new IllegalStateException("title is null");
        }
        mTitle = title;
        mSeekValue = value;
        // Clamps to the seek bar's 0..100 range, e.g. 150 becomes 100 and -5 becomes 0.
        if (mSeekValue > 100) {
            mSeekValue = 100;
        } else if (mSeekValue < 0) {
            mSeekValue = 0;
        }
    }

    public void setListener(OnSeekBarDialogFragmentClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Wires the preset amount views in layout v; each one reports its fixed amount and then
     * dismisses the dialog at once, with no OK step.
     */
    private void initQuickMoney(View v) {
        TextView tv = (TextView)v.findViewById(R.id.seek_1);
        tv.setText("1" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(1);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_5);
        tv.setText("5" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(5);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_10);
        tv.setText("10" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(10);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_15);
        tv.setText("15" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(15);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_20);
        tv.setText("20" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(20);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_50);
        tv.setText("50" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(50);
                }
                dismiss();
            }
        });

        tv = (TextView)v.findViewById(R.id.seek_100);
        tv.setText("100" + getString(R.string.moneyunit));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onResult(100);
                }
                dismiss();
            }
        });

        // The history entry offers the last composed amount read from preferences, and is hidden
        // when that amount is zero or negative.
        tv = (TextView)v.findViewById(R.id.seek_history);
        // Final so the click listener below can capture it.
        final int lastMoney = PreUtils.getLastComposeMoney(getActivity());
        if (lastMoney > 0) {
            tv.setText(lastMoney + getString(R.string.moneyunit));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onResult(lastMoney);
                    }
                    dismiss();
                }
            });
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.alert_dialog_seekbar, null);

        final TextView tv = (TextView)view.findViewById(R.id.seek_value);
        // Starts at zero to match the seek bar's initial progress; a later setProgress call
        // updates it through the change listener.
        tv.setText("0" + getString(R.string.moneyunit));
        SeekBar bar = (SeekBar)view.findViewById(R.id.seekbar);
        // Same upper bound that setValue clamps to.
        bar.setMax(100);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress call below, so mSeekValue and the
                // label stay in step either way.
                mSeekValue = progress;
                tv.setText(mSeekValue + getString(R.string.moneyunit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        initQuickMoney(view);

        // Set after the change listener is attached, so a seeded value such as 30 both moves the
        // thumb and relabels the amount as "30" plus the unit. Zero is skipped because the bar
        // already shows 0.
        if (mSeekValue > 0) {
            bar.setProgress(mSeekValue);
        }

        return new AlertDialog.Builder(getActivity())
           .setTitle(mTitle)
           .setView(view)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reports whatever the bar last held, which is the seeded value if the user never
                // touched it; the AlertDialog closes itself after this.
                if (mListener != null) {
                    mListener.onResult(mSeekValue);
                }
            }
           })
           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel reports nothing to the listener.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) { }
           })
           .create();
    }

    public interface OnSeekBarDialogFragmentClickListener {
        void onResult(int money);
    }
}
