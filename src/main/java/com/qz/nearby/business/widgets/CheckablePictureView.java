/*
 * A gallery grid cell whose checked state lives in a CheckBox, set up by the list choice mode
 * passed to the constructor. In single choice the box is hidden; in multiple choice a touch
 * listener and a checked-change listener are installed. When checked, a ViewStub overlay is sized
 * to the cell and shown. Taps outside the top-right corner are passed, on finger up, to the
 * listener set with setOnTouchImageListener.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.qz.nearby.business.R;

public class CheckablePictureView extends RelativeLayout implements Checkable,
		CompoundButton.OnCheckedChangeListener {
	private CheckBox mCheckBox;
	private ViewStub mVsLayer;
	private static final float TOUCH_SCALE = 1.5f;
	private static final float TOUCH_X = 113.333336f;
	private static final float TOUCH_Y = 60.0f;

	private OnTouchListener mListener;
	private final OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// With no image listener every touch returns false and passes through.
			if (mListener != null) {
				// A touch with x above TOUCH_X and y below TOUCH_Y falls in the top-right corner
				// and returns false, so the check box receives it.
				if ((event.getX() > TOUCH_X) && (event.getY() < TOUCH_Y)) {
					// touches on the top-right corner are left to the check box
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Consuming ACTION_DOWN is what lets the later ACTION_UP arrive here;
						// other actions such as MOVE return false.
						return true;
					case MotionEvent.ACTION_UP:
						return mListener.onTouch(view, event);
					}
				}
			}
			return false;
		}
	};

	public CheckablePictureView(Context context, int choiceMode) {
		this(context, null, choiceMode);
	}

	public CheckablePictureView(Context context, AttributeSet attrs,
			int choiceMode) {
		this(context, attrs, 0, choiceMode);
	}

	public CheckablePictureView(Context context, AttributeSet attrs,
			int defStyleAttr, int choiceMode) {
		super(context, attrs, defStyleAttr);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_gallery, this, true);
		mCheckBox = (CheckBox) view.findViewById(R.id.iv_item_check);
		mVsLayer = (ViewStub) view.findViewById(R.id.vs_layer);

		// Any other choice mode leaves the check box visible but installs no listeners.
		if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
			mCheckBox.setVisibility(GONE);
		} else if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
			setOnTouchListener(mTouchListener);
			mCheckBox.setOnCheckedChangeListener(this);
		}
	}

	public void setOnTouchImageListener(OnTouchListener listener) {
		this.mListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	@Override
	public void toggle() {
		mCheckBox.toggle();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Making a ViewStub visible inflates its layout; the params size it to the cell's current
		// width and height.
		mVsLayer
				.setLayoutParams(new AbsListView.LayoutParams(getWidth(),
						getHeight()));
		mVsLayer.setVisibility(isChecked ? VISIBLE : GONE);
	}
}
