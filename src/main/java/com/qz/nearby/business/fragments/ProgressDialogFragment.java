package com.qz.nearby.business.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate spinner with a message while the host waits for a background job.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE = "message";

    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(MESSAGE));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Hosts dismiss it on every reply, also when it was never shown.
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }
}
