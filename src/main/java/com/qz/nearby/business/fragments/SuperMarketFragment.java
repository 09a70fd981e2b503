/*
 * Shows one supermarket's ad image, description, QQ group contact and opening time, plus a "choose
 * products" entry that opens the product-selection screen for that supermarket. onCreateView looks
 * up the views, and setSuperMarket stores the data and fills those views at once, so it needs the
 * view to have been created first. The context captured in onAttach builds the launch intent,
 * which carries the stored supermarket's id and name.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.SelectProductsActivity;
import com.qz.nearby.business.data.SuperMarket;

public class SuperMarketFragment extends Fragment {
	private static final String TAG = SuperMarket.TAG;

	private ImageView mImageView;
	private TextView mDescriptionView;
	private TextView mContactView;
	private TextView mOpenningView;

	private Context mContext;
	private SuperMarket mSuperMarket;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Held only while attached; onDetach clears it, so the intent built from it is valid only
		// between attach and detach.
		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_super_market, container, false);

		mImageView = (ImageView) v.findViewById(R.id.supermarket_ad_image);
		mDescriptionView = (TextView) v.findViewById(R.id.supermarket_description);
		mContactView = (TextView) v.findViewById(R.id.supermarket_contact);
		mOpenningView = (TextView) v.findViewById(R.id.supermarket_openingtime);

		// The same choose_products view gets both the click listener here and its icon, label and
		// visibility from createItem below.
		View temp = v.findViewById(R.id.choose_products);
		temp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSelectSuperMarketProductsActivity();
			}
		});
		createItem(v.findViewById(R.id.choose_products), R.drawable.ic_item_select_product, R.string.select_products);


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Requires onCreateView to have run, because updateSuperMarket writes straight into the
	 * looked-up views.
	 */
	public void setSuperMarket(SuperMarket superMarket) {
		mSuperMarket = superMarket;
		updateSuperMarket();
	}

	private void updateSuperMarket() {

		// Only the first URL is shown; a null or empty array leaves the image view as it was.
		if (mSuperMarket.imageUrls != null && mSuperMarket.imageUrls.length > 0) {
			String imageUrl = mSuperMarket.imageUrls[0];
			Glide.with(getActivity()).load(imageUrl).centerCrop().into(mImageView);
		}

		// Each line is a localized label, then ": ", then the field, e.g. label "Opening time" and
		// value "9-21" give "Opening time: 9-21"; a null field appears as "null".
		mDescriptionView.setText(getString(R.string.description) + ": " + mSuperMarket.description);
		mContactView.setText(getString(R.string.qq_group) + ": " + mSuperMarket.qqGroup);
		mOpenningView.setText(getString(R.string.opening_time) + ": " + mSuperMarket.openingtime);
	}

	/**
	 * The passed view must contain children with ids icon and text, which get the given drawable
	 * and string resources.
	 */
	private void createItem(View v, int iconRes, int textRes) {
		v.setVisibility(View.VISIBLE);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		icon.setImageResource(iconRes);
		TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(textRes);
	}

	private void startSelectSuperMarketProductsActivity() {
		// Uses mSuperMarket, so a click only works after setSuperMarket has supplied one.
		Intent intent = new Intent(mContext, SelectProductsActivity.class);
		intent.putExtra("supermarket_id", mSuperMarket.id);
		intent.putExtra("supermarket_name", mSuperMarket.name);
		startActivity(intent);
	}
}
