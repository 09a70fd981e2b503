package com.qz.nearby.business.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

/**
 * Tracks the user's location through the Gaode (AMap) location SDK. Every fix is turned into a
 * Geo, stored with PreUtils.setGeo as the last known location and passed to the listener.
 */
public class GaodeLocationTrackAgent implements AMapLocationListener {
    private static final String TAG = LogUtils.makeLogTag(GaodeLocationTrackAgent.class);

    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 10;

    public interface OnLocationChangedListener {
        void onLocationChanged(Geo geo);
    }

    private final Context mContext;
    private final OnLocationChangedListener mListener;
    private LocationManagerProxy mProxy;
    private Geo mLocation;

    public GaodeLocationTrackAgent(Context context, OnLocationChangedListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mProxy = LocationManagerProxy.getInstance(mContext);
        mProxy.requestLocationData(LocationProviderProxy.AMapNetwork, MIN_TIME, MIN_DISTANCE, this);
    }

    /**
     * The fix of this agent, else the SDK's last known fix, else the stored location; null when
     * none is known.
     */
    public Geo getLocation() {
        if (mLocation == null && mProxy != null) {
            AMapLocation last = mProxy.getLastKnownLocation(LocationProviderProxy.AMapNetwork);
            if (last != null) {
                mLocation = save(last);
            }
        }
        return mLocation != null ? mLocation : PreUtils.getGeo(mContext);
    }

    /**
     * The stored location of the latest fix, or null.
     */
    public Geo getLastKnownLocation() {
        return PreUtils.getGeo(mContext);
    }

    /**
     * The stored location as a path "/country/province/city/district/street" (empty parts left
     * out), or "" when no location with a city has been fetched yet.
     */
    public String getLastKnownLocationPath() {
        Geo geo = PreUtils.getGeo(mContext);
        if (geo == null || TextUtils.isEmpty(geo.city)) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        for (String part : new String[] {geo.country, geo.province, geo.city, geo.district, geo.street}) {
            if (!TextUtils.isEmpty(part)) {
                path.append('/').append(part);
            }
        }
        return path.toString();
    }

    public void destroy() {
        if (mProxy != null) {
            mProxy.removeUpdates(this);
            mProxy.destory();
            mProxy = null;
        }
    }

    private Geo save(AMapLocation location) {
        Geo geo = new Geo();
        geo.latitude = location.getLatitude();
        geo.longitude = location.getLongitude();
        geo.encoding = Geo.ENCODING_GCJ02;
        geo.address = location.getAddress();
        geo.country = location.getCountry();
        geo.province = location.getProvince();
        geo.city = location.getCity();
        geo.district = location.getDistrict();
        geo.street = location.getStreet();
        PreUtils.setGeo(mContext, geo, System.currentTimeMillis());
        return geo;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null) {
            return;
        }
        mLocation = save(location);
        LogUtils.LOGD(TAG, "onLocationChanged() : " + mLocation);
        if (mListener != null) {
            mListener.onLocationChanged(mLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
