/*
 * Builds an AlertDialog from the title and message given to setValue. OK calls onYes and Cancel
 * calls onNo, each only when a listener is present. The title and message survive recreation
 * through the saved state. A listener from setListener is not saved, so after recreation onAttach
 * falls back to the host activity.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/no question. The listener is the one given to setListener, else the host activity when it
 * implements OnYesOrNoDialogFragmentClickListener; the host can tell dialogs apart by getTag().
 */
public class YesOrNoDialogFragment extends DialogFragment {

    public interface OnYesOrNoDialogFragmentClickListener {
        public void onYes();
        public void onNo();
    }

    /**
     * When this is null, both buttons just dismiss the dialog with no callback.
     */
    private OnYesOrNoDialogFragmentClickListener mListener;
    private String mTitle;
    private CharSequence mMessage;

    public YesOrNoDialogFragment() {
    }

    public static YesOrNoDialogFragment newInstance() {
        return new YesOrNoDialogFragment();
    }

    /**
     * This must be called before the dialog is created, because onCreateDialog reads these fields.
     */
    public void setValue(String title, CharSequence message) {
        mTitle = title;
        mMessage = message;
    }

    public void setListener(OnYesOrNoDialogFragmentClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A listener given to setListener wins over the activity; the activity is used only when
        // none was set.
        if (mListener == null && activity instanceof OnYesOrNoDialogFragmentClickListener) {
            mListener = (OnYesOrNoDialogFragmentClickListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated instance starts with null fields, so the saved values restore the title and
        // message. The keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getCharSequence("message");
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) {
                            mListener.onYes();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) {
                            mListener.onNo();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
        outState.putCharSequence("message", mMessage);
    }
}
