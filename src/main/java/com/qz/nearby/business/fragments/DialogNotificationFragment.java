/*
 * Shows a one-button notice dialog whose title and message come from newInstance's argument
 * Bundle. Pressing OK calls the host activity's onOk() when that activity implements
 * OnOkClickListener. Otherwise the press only closes the dialog: a host without the interface is
 * logged in onAttach but not rejected.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.qz.nearby.business.utils.LogUtils;

import static com.qz.nearby.business.utils.LogUtils.LOGW;

public class DialogNotificationFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(DialogNotificationFragment.class);

    private static final String TITLE = "title";
    private static final String MESSAGES = "messages";

    // interface
    public interface OnOkClickListener {
        void onOk();
    }

    /**
     * Stays null when the host activity does not implement OnOkClickListener; the button handler
     * checks for that.
     */
    private OnOkClickListener mListener;

    public static DialogNotificationFragment newInstance(String title, String messages) {
        DialogNotificationFragment f = new DialogNotificationFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGES, messages);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is only logged as a warning, so any activity can host this dialog.
            mListener = (OnOkClickListener) activity;
        } catch (ClassCastException e) {
            LOGW(TAG, activity.toString() + " not implement " +
                    OnOkClickListener.class.getSimpleName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE);
        String messages = getArguments().getString(MESSAGES);

        // The dialog has no cancel button; dismissing it by other means skips onOk entirely, so
        // onOk means only that OK was pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(messages)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs before AlertDialog closes itself after the button press.
                        if (mListener != null) {
                            mListener.onOk();
                        }
                    }
                })
                .create();
    }
}
