/*
 * Shows a dialog with a single text field and OK and Cancel buttons, and passes the entered text
 * to a listener on OK. Callers create it with newInstance, then call setValue and setListener
 * before showing it, because onCreateDialog reads the title, initial value and input type from
 * instance fields rather than from arguments.
 */
package com.qz.nearby.business.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;

public class EditDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(EditDialogFragment.class);

    /**
     * The public no-argument constructor lets the fragment framework instantiate this class.
     */
    public EditDialogFragment() {
    }

    // interface
    public interface OnEditDialogFragmentClickListener {
        public void onResult(String content);
    }

    private String mTitle;
    private String mValue;
    private int mInputType;
    private OnEditDialogFragmentClickListener mListener;

    public static EditDialogFragment newInstance() {
        EditDialogFragment f = new EditDialogFragment();
        return f;
    }

    /**
     * Defaults to plain text input.
     */
    public void setValue(String title, String value) {
        setValue(title, value, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * The title is required and an empty one throws at once; an empty value is allowed and only
     * logged.
     */
    public void setValue(String title, String value, int inputType) {
        if (TextUtils.isEmpty(title)) {
            throw new IllegalStateException("title is null");
        }
        if (TextUtils.isEmpty(value)) {
            LOGD(TAG, "value is null");
        }

        mTitle = title;
        mValue = value;
        mInputType = inputType;
    }

    public void setListener(OnEditDialogFragmentClickListener l) {
        mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final EditText textEntryView = (EditText) factory.inflate(
                R.layout.alert_dialog_text_entry, null);
        // An empty value or the value "0" leaves the field blank, so a zero starting value is not
        // shown as text to edit.
        if (!TextUtils.isEmpty(mValue) && !mValue.equals("0")) {
            textEntryView.setText(mValue);
        }
        // inputType lets callers ask for, say, a number keyboard instead of plain text.
        textEntryView.setInputType(mInputType);

        return new AlertDialog.Builder(getActivity()).setTitle(
                mTitle).setView(textEntryView).setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        // The listener always gets a string, empty when the field has no text,
                        // never null.
                        String content = "";
                        if (textEntryView.getText() != null) {
                            content = textEntryView.getText().toString();
                        }
                        // A dialog shown without setListener simply drops the entered text.
                        if (mListener != null) {
                            mListener.onResult(content);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                // Cancel closes the dialog without calling the listener, so onResult fires only
                // for OK.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create();
    }

}
