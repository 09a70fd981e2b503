// Stand-in for the AMap (Gaode) map SDK's map object (the SDK is not served). The map engine is
// not rebuilt: nothing is drawn or tapped, so markers, click listeners, the info window adapter and
// the location angle are taken and not kept. The camera and the "my location" fix are kept; while my
// location is enabled the map activates the LocationSource and keeps the fixes it reports.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class AMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // The SDK's default camera: Beijing, zoom 10.
    private CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private final UiSettings mUiSettings = new UiSettings();
    private OnMapLoadedListener mOnMapLoadedListener;
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    private final LocationSource.OnLocationChangedListener mMyLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            };

    AMap() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mOnMapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mMyLocationListener);
            } else {
                mLocationSource.deactivate();
            }
        }
    }

    public Location getMyLocation() {
        return mMyLocation;
    }

    public void setMyLocationRotateAngle(float angle) {
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    /** MapView: the map is back in front, so it wants locations again. */
    void resume() {
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.activate(mMyLocationListener);
        }
    }

    /** MapView: the map has its size. */
    void loaded() {
        if (mOnMapLoadedListener != null) {
            mOnMapLoadedListener.onMapLoaded();
        }
    }
}
