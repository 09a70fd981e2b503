package com.qz.nearby.business.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

import java.util.ArrayList;

/**
 * A strip of equal-width text tabs. One tab is selected at a time; a tap selects it and reports its
 * index to the OnTabClickListener.
 */
public class MySlidingTabLayout extends LinearLayout {
    private static final String TAG = LogUtils.makeLogTag(MySlidingTabLayout.class);

    public interface OnTabClickListener {
        void onClick(int index);
    }

    private OnTabClickListener mListener;

    public MySlidingTabLayout(Context context) {
        this(context, null);
    }

    public MySlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabClickListener(OnTabClickListener l) {
        mListener = l;
    }

    /**
     * Appends one tab for each item, in order; the tab index is its position among all tabs.
     */
    public void addItems(ArrayList<String> items) {
        for (String item : items) {
            final int index = getChildCount();
            TextView tab = new TextView(getContext());
            tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tab.setGravity(Gravity.CENTER);
            tab.setText(item);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(index);
                    if (mListener != null) {
                        mListener.onClick(index);
                    }
                }
            });
            addView(tab);
        }
    }

    /**
     * Marks the tab at index as selected (coloured indicator) and the others as not.
     */
    public void setSelectedItem(int index) {
        LogUtils.LOGD(TAG, "setSelectedItem() : " + index);
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == index);
            tab.setBackgroundResource(i == index ? R.drawable.tab_selected_background : 0);
        }
    }
}
