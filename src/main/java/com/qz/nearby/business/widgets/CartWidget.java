/*
 * A cart bar for one supermarket that shows how many goods are selected, their total price, and
 * buttons to open the cart or finish the order. updateCartPanel reads the count and total from the
 * SelectedGoods singleton by the supermarket's id, so setSupermarket must be called before it and
 * before any tap. Tapping the price or the cart icon opens CartActivity when that is enabled and
 * the selection is not empty. Tapping done opens LoginActivity when the user is not logged in, and
 * otherwise ComposeActivity. Both activities get the id in the "supermarket_id" extra.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.CartActivity;
import com.qz.nearby.business.activities.ComposeActivity;
import com.qz.nearby.business.activities.LoginActivity;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

public class CartWidget extends LinearLayout {
	private static final String TAG = LogUtils.makeLogTag(CartWidget.class);

	/**
	 * When false, taps on the price and the icon do nothing; set through showCartActivity.
	 */
	private boolean mShowCartActivity = true;
	private TextView mDoneView;
	private TextView mPriceView;
	private ImageView mCartIcon;
	private BadgeView mBadgeView;

	private SuperMarket mSuperMarket;

	public CartWidget(Context context) {
		this(context, null);
	}

	public CartWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CartWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as the parent, so the findViewById calls below find the inflated
		// children.
		inflater.inflate(R.layout.cart_panel, this);

		mDoneView = (TextView) findViewById(R.id.cart_done);
		mDoneView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickDone();
			}
		});
		// Hidden until updateCartPanel sees at least one selected item.
		mDoneView.setVisibility(View.GONE);
		mPriceView = (TextView) findViewById(R.id.cart_prices);
		mPriceView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCart();
			}
		});
		mCartIcon = (ImageView) findViewById(R.id.iv_add_cart);
		mCartIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCart();
			}
		});
		// The badge is anchored to the cart icon at its top-right corner and shows the selected
		// count.
		mBadgeView = new BadgeView(context, mCartIcon);
		mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
	}

	public void setSupermarket(SuperMarket market) {
		this.mSuperMarket = market;
	}

	public ImageView getCartIcon() {
		return mCartIcon;
	}

	public void updateCartPanel() {
		SelectedGoods sg = SelectedGoods.instance();
		final int count = sg.getSelectedGoodsCount(mSuperMarket.id);
		// With 3 goods the badge reads "3", done appears and the price is the total, a space and
		// the money unit; with 0 the badge hides and the price reads 0.
		if (count > 0) {
			mBadgeView.setText(String.valueOf(count));
			mBadgeView.show();
			mDoneView.setVisibility(View.VISIBLE);
			mPriceView.setText(sg.getTotalPrices(mSuperMarket.id) + " "
					+ getResources().getString(R.string.moneyunit));
		} else {
			mBadgeView.hide();
			mDoneView.setVisibility(View.GONE);
			mPriceView.setText("0" + " "
					+ getResources().getString(R.string.moneyunit));
		}
	}

	public void showCartActivity(boolean show) {
		mShowCartActivity = show;
	}

	private void onCart() {
		// Opens the cart only when enabled and SelectedGoods holds at least one entry for this
		// supermarket.
		if (mShowCartActivity && SelectedGoods.instance().size(
				mSuperMarket.id) > 0)
			startCartActivity();
	}

	private void clickDone() {
		// Login is checked first, so a logged-out user goes to login even with an empty cart; a
		// logged-in user with an empty cart only gets an error log.
		if (!Utils.isLogin(getContext())) {
			startLoginActivity();
		} else if (SelectedGoods.instance().size(mSuperMarket.id) <= 0) {
			LogUtils.LOGE(TAG, "nothing selected but call done");
		} else {
			startComposeActivity();
		}
	}

	/**
	 * Logs and does nothing without a supermarket; otherwise launches with its id.
	 */
	private void startCartActivity() {
		if (mSuperMarket == null) {
			LogUtils.LOGE(TAG, "no supermarket");
		} else {
			Intent i = new Intent(getContext(), CartActivity.class);
			i.putExtra("supermarket_id", mSuperMarket.id);
			getContext().startActivity(i);
		}
	}

	private void startComposeActivity() {
		if (mSuperMarket == null) {
			LogUtils.LOGE(TAG, "no supermarket");
		} else {
			Intent intent = new Intent(getContext(), ComposeActivity.class);
			intent.putExtra("supermarket_id", mSuperMarket.id);
			getContext().startActivity(intent);
		}
	}

	private void startLoginActivity() {
		Intent intent = new Intent(getContext(), LoginActivity.class);
		getContext().startActivity(intent);
	}
}
