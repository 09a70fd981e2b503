/*
 * Shows a single-choice list dialog whose rows come from the arguments given to newInstance. Each
 * row is a TextCheckedLayout built by createItem. Tapping a row reports the dialog key and the row
 * index to the hosting activity, then closes the dialog. The settings live in the fragment's
 * argument Bundle, so onCreateDialog can rebuild the rows whenever the dialog is created. The host
 * activity must implement OnDialogItemsClickListener, or onAttach throws.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.widgets.TextCheckedLayout;

import static com.qz.nearby.business.utils.LogUtils.LOGD;

public class CheckedDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(CheckedDialogFragment.class);

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateDialog, which
     * reads them back; both sides must use the same constants.
     */
    private static final String KEY = "key";
    private static final String TITLE = "title";
    private static final String ITEMS = "items";
    private static final String FONT_STYLE = "font_style";
    private static final String CHECKED_INDEX = "checked_index";

    // interface
    public interface OnDialogItemsClickListener {
        /**
         * key is the string given to newInstance, so one activity can tell apart several dialogs
         * it hosts; which is the zero-based index of the tapped row in the items array.
         */
        public void onClick(String key, int which);
    }

    private OnDialogItemsClickListener mListener;

    public CheckedDialogFragment() {
    }

    /**
     * fontStyle may be null, in which case every row uses the default medium text appearance; if
     * it is given it needs at least items.length entries, because row i reads fontStyle[i].
     */
    public static CheckedDialogFragment newInstance(String key, String title,
                                                    String[] items, int checkedIndex,
                                                    int[] fontStyle) {
        CheckedDialogFragment frag = new CheckedDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY, key);
        args.putString(TITLE, title);
        args.putInt(CHECKED_INDEX, checkedIndex);
        args.putStringArray(ITEMS, items);
        args.putIntArray(FONT_STYLE, fontStyle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity is the only listener; it is bound here on every attach, so it is
            // set again after the fragment is recreated.
            mListener = (OnDialogItemsClickListener) activity;
        } catch (ClassCastException e) {
            // The original exception is replaced by one that names the activity and the required
            // interface, which makes a wrong host easy to spot in a crash log.
            throw new ClassCastException(activity.toString() + " must implement " +
                                                 OnDialogItemsClickListener.class.getSimpleName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String key = getArguments().getString(KEY);
        String title = getArguments().getString(TITLE);
        final String[] items = getArguments().getStringArray(ITEMS);
        // A checkedIndex outside 0..items.length-1, for example -1, matches no row, so the list
        // opens with nothing checked.
        int checkedIndex = getArguments().getInt(CHECKED_INDEX);
        int[] fontStyleIds = getArguments().getIntArray(FONT_STYLE);

        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.fragment_checked_dialog, null);

        LinearLayout panel = (LinearLayout)view.findViewById(R.id.panel);
        for (int i = 0; i < items.length; ++ i) {
            int fontStyle = R.style.QzTextAppearanceMedium;
            if (fontStyleIds != null) {
                // A style array shorter than items throws ArrayIndexOutOfBoundsException here,
                // e.g. 3 items with 2 styles fails on row 2.
                fontStyle = fontStyleIds[i];
            }
            View child = createItem(key, i, items[i], fontStyle, (i == checkedIndex));
            panel.addView(child);
        }

        // The Cancel button's listener does nothing; AlertDialog closes itself on a button press,
        // so Cancel just closes without calling the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        // With a null or empty title the dialog has no title bar rather than an empty one.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        return builder.create();
    }

    private View createItem(final String key, int index, String name, int resId, boolean checked) {
        TextCheckedLayout layout = new TextCheckedLayout(getActivity());
        layout.setText(name);
        layout.setTextAppearance(resId);
        layout.setChecked(checked);
        // The row index is kept as the view tag so the shared click handler can recover which row
        // was tapped.
        layout.setTag(index);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is an Integer set by setTag(index) above; the cast unboxes it back to
                // the row index.
                int index = (int)view.getTag();
                LOGD(TAG, "onClick() : " + key + ", " + index);
                if (mListener != null) {
                    mListener.onClick(key, index);
                }
                // Dismissing after the callback means a tap both reports the choice and closes the
                // dialog, with no separate OK button.
                CheckedDialogFragment.this.dismiss();
            }
        });

        return layout;
    }
}
