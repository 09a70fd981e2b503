/*
 * Renders a product row (name, description, price, thumbnail) whose Checkable state is the
 * embedded checkbox's state. The choice mode given to the constructor decides behaviour: single
 * mode hides the checkbox, and multiple mode installs a touch filter and a checked-change
 * listener. When checked, a stub overlay sized to the row is shown, and it is hidden when
 * unchecked. The touch filter forwards ACTION_UP to the listener set through
 * setOnTouchViewListener, except for touches in the top-right region.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.utils.LogUtils;

public class CheckableProductView extends RelativeLayout implements Checkable, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = LogUtils.makeLogTag(CheckableProductView.class);
	private static final float TOUCH_SCALE = 1.5f;
	private static final float TOUCH_X = 113.333336f;
	/**
	 * Evaluates to 1.5 * 80 / 2 = 60; with TOUCH_X it bounds the top-right region whose touches
	 * are not forwarded.
	 */
	private static final float TOUCH_Y = TOUCH_SCALE * 80 / 2;

	private TextView mNameView;
	private TextView mDescriptionView;
	private TextView mPriceView;
	private ImageView mThumbnailView;
	private CheckBox mCheckBox;
	private ViewStub mVsLayer;

	private View.OnTouchListener mListener;

	public CheckableProductView(Context context, int choiceMode) {
		this(context, null, choiceMode);
	}

	public CheckableProductView(Context context, AttributeSet attrs, int choiceMode) {
		this(context, attrs, 0, choiceMode);
	}

	public CheckableProductView(Context context, AttributeSet attrs, int defStyle, int choiceMode) {
		super(context, attrs, defStyle);

		View view = LayoutInflater.from(context).inflate(R.layout.item_product, this, true);
		mNameView = (TextView) view.findViewById(R.id.product_name);
		mDescriptionView = (TextView) view.findViewById(R.id.product_description);
		mPriceView = (TextView) view.findViewById(R.id.product_price);
		mThumbnailView = (ImageView) view.findViewById(R.id.product_thumbnail);
		mCheckBox = (CheckBox) view.findViewById(R.id.iv_item_check);
		mVsLayer = (ViewStub) view.findViewById(R.id.vs_layer);

		// Any other mode installs no listeners and leaves the checkbox visible.
		if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
			mCheckBox.setVisibility(View.GONE);
		}else if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE) {
			setOnTouchListener(mTouchListener);
			mCheckBox.setOnCheckedChangeListener(this);
		}
	}

	public void setOnTouchViewListener(View.OnTouchListener listener) {
		mListener = listener;
	}

	public void setProduct(Product product) {
		mNameView.setText(product.name);
		mDescriptionView.setText(product.description);
		// The unit string is appended directly after the price with no space.
		mPriceView.setText(product.price + getResources().getString(R.string.moneyunit));
		Glide.with(getContext()).load(product.thumbnailUrl).fitCenter().into(mThumbnailView);
	}

	private final OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Touches in the top-right area are not forwarded to the listener
			if (mListener != null && !(event.getX() > TOUCH_X && event.getY() < TOUCH_Y)) {
				// Consuming ACTION_DOWN makes this view receive the rest of the gesture, so
				// ACTION_UP arrives and the listener's result is returned; other actions fall
				// through to false and normal touch handling runs.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					return true;
				case MotionEvent.ACTION_UP:
					return mListener.onTouch(v, event);
				}
			}
			return false;
		}
	};

	@Override
	public void setChecked(boolean checked) {
		// In multiple mode, a change in state here reaches onCheckedChanged through the checkbox's
		// listener.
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
		LogUtils.LOGD(TAG, "onCheckedChanged() : " + isChecked + ", w=" + getWidth() + ", h=" + getHeight());

		// The overlay is resized to the row's current size on every change; before layout, both
		// values are 0. Making the ViewStub visible the first time inflates its layout.
		mVsLayer.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getHeight()));
		mVsLayer.setVisibility(isChecked?View.VISIBLE:View.GONE);
	}
}
