/*
 * Shows a location's address, a loading indicator, or a failure or no-location hint, and opens a
 * map screen when tapped if the stored Geo is complete. setAddress, showLoading and
 * setNotContainLocation switch the display; setAddress and setNotContainLocation also replace the
 * stored Geo, which onClick and startMapActivity read. Coordinates count as usable only when
 * latitude and longitude are both above zero.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.GaodeMapActivity;
import com.qz.nearby.business.utils.LogUtils;

public class LocationWidget extends FrameLayout implements View.OnClickListener {
	private static final String TAG = LogUtils.makeLogTag(LocationWidget.class);
	
	private Context mContext;
	private View mLoading;
	private TextView mAddress;
	/**
	 * Starts as an empty Geo and becomes null after setNotContainLocation or setAddress(null);
	 * while it is null, a tap only logs an error.
	 */
	private Geo mGeo;
	
	public LocationWidget(Context context) {
		this(context, null);
	}

	public LocationWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LocationWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mGeo = new Geo();
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.location_widget, this);
        v.setOnClickListener(this);
		mLoading = findViewById(R.id.loading_location);
		mAddress = (TextView)findViewById(R.id.address);
	}

	@Override
	public void onClick(View v) {
		// The checks go from a missing Geo, to missing coordinates, to a missing address; only
		// positive coordinates with a non-empty address open the map.
		if (mGeo == null) {
			LogUtils.LOGE(TAG, "geo is null");
		} else if (!hasLatAndLng()) { // 没有经纬度
			Toast.makeText(mContext, R.string.help_location_not_public, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mGeo.address)) { // 没有地址
			Toast.makeText(mContext, R.string.help_get_location_failed, Toast.LENGTH_SHORT).show();
		} else { // 有完整的位置信息
			startMapActivity();
		}
	}
	
	public void setAddress(Geo geo) {
		mGeo = geo;
		LogUtils.LOGD(TAG, "setAddress() : " + mGeo);
		if (geo == null) {
			showGetLocationFailed();
		} else {
			showAddress();
		}
	}
	
	public void showLoading() {
		mLoading.setVisibility(View.VISIBLE);
		mAddress.setVisibility(View.GONE);
	}
	
	public void setNotContainLocation() {
		mGeo = null;
		mLoading.setVisibility(View.GONE);
		mAddress.setVisibility(View.VISIBLE);
		mAddress.setText(R.string.not_contain_location);
	}
	
	private boolean hasLatAndLng() {
		// A latitude or longitude of zero or below counts as having no coordinates, so such
		// locations get the not-public hint when tapped.
		return mGeo != null && mGeo.latitude > 0 && mGeo.longitude > 0;
	}
	
	private void showAddress() {
		String address = mGeo.address;
		if (TextUtils.isEmpty(address)) {
			// Without an address, coordinates whose difference from zero is below 0.0001 show the
			// no-location text; otherwise the raw numbers are shown, e.g. 30.5 and 104.1 become
			// "<latitude label> 30.5, <longitude label> 104.1".
			if (mGeo.latitude - (double)0 < 0.0001 && mGeo.longitude - (double)0 < 0.0001) {
				address = getResources().getString(R.string.not_contain_location);
			} else {
				address = String.format("%s %s, %s %s",
										mContext.getString(R.string.latitude), mGeo.latitude,
										mContext.getString(R.string.longitude), mGeo.longitude);
			}
		}
		mLoading.setVisibility(View.GONE);
		mAddress.setVisibility(View.VISIBLE);
		mAddress.setText(address);
		// The text colour shows whether a tap can open the map: one colour when coordinates are
		// not usable, the blue one when they are.
		if (!hasLatAndLng()) { // 不能跳转到地图
			mAddress.setTextColor(getContext().getResources().getColor(R.color.pubsub_location_from));
		} else {
			mAddress.setTextColor(getContext().getResources().getColor(R.color.apple_blue));
		}
	}
	
	private void showGetLocationFailed() {
		LogUtils.LOGD(TAG, "showGetLocationFailed()");
		mLoading.setVisibility(View.GONE);
		mAddress.setVisibility(View.VISIBLE);
		mAddress.setText(R.string.help_get_location_failed);
	}
	
	private void startMapActivity() {
		LogUtils.LOGD(TAG, "startMapActivity()");
		// Checked again here, although onClick has already filtered out these cases.
		if (mGeo == null || !hasLatAndLng()) { // 位置没有经纬度
			Toast.makeText(mContext, R.string.help_location_not_public, Toast.LENGTH_SHORT).show();
		} else { // 位置经纬度大于0
			Bundle b = new Bundle();
			b.putDouble("latitude", mGeo.latitude);
			b.putDouble("longitude", mGeo.longitude);
			b.putString("address", mGeo.address);
			Intent intent = new Intent(mContext, GaodeMapActivity.class);
			intent.setAction("action_view_position");
			// Coordinates and the address go into one Bundle under a single extra, together with a
			// custom action string.
			intent.putExtra("com.company.project.map.EXTRA_LONGLAT", b);
			mContext.startActivity(intent);
		}
	}
}
