/*
 * Shows a position passed in by the launching intent as a pin with an address bubble on an AMap
 * map, together with the device's own location. onCreate picks a mode from the intent action, and
 * only the view mode sets the map up. In that mode this activity registers itself as the map's
 * click, info-window, load and location-source callbacks. The address is kept in the pin's
 * snippet, and render copies it into the bubble view. Location fixes come from
 * LocationManagerProxy, pass through onLocationChanged and go to the listener the map handed to
 * activate; onPause stops them through deactivate.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class GaodeMapActivity extends ToolbarActivity
        implements AMap.OnMarkerClickListener,
             AMap.OnInfoWindowClickListener,
             AMap.OnMapLoadedListener,
             AMap.InfoWindowAdapter,
             AMap.OnMapClickListener,
             LocationSource,
             AMapLocationListener {

    private static final String TAG = LogUtils.makeLogTag(GaodeMapActivity.class);

    /**
     * Modes chosen from the intent action in onCreate; only MODE_VIEW gets map listeners and a
     * pin.
     */
    private static final int MODE_VIEW = 1;
    private static final int MODE_GET = 2;
    private static final int MODE_SEND = 3;

    private int mMode;

    private MapView mMapView;
    private AMap mMap;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Supplied by the map in activate and cleared in deactivate, so fixes are forwarded only while
     * the map has location display active.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Pin for the intent's position, created by addMarkersToMap; its snippet carries the address
     * that render puts in the bubble.
     */
    private Marker mUserMakder;

    /**
     * The target position from the intent, not the device's location; it stays null in the two
     * unsupported modes.
     */
    private CurrentLocation mCurrentLocation;



    /**
     * Coordinates plus address read from the intent bundle; toString is used for the debug log in
     * initViewPosition.
     */
    private class CurrentLocation {
        private LatLng geo;
        private String address;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("latitude=").append(geo.latitude);
            sb.append(", longitude=").append(geo.longitude);
            sb.append(", ").append(address);
            return sb.toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_gaode);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mMapView = (MapView)findViewById(R.id.map);
        // MapView needs every activity lifecycle call forwarded to it, starting with onCreate and
        // the saved state, before getMap is used.
        mMapView.onCreate(savedInstance);
        if (mMap == null) {
            mMap = mMapView.getMap();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        // Any action other than the three listed throws, so the activity cannot run without a
        // known mode.
        if (action.equals("action_view_position")) {
            mMode = MODE_VIEW;
            initViewPosition();
        } else if (action.equals("com.company.project.map.ACTION_GET_POSITION")) {
            mMode = MODE_GET;
            initGetPosition();
        } else if (action.equals("action_pick_and_send")) {
            mMode = MODE_SEND;
            initPickAndSend();
        } else {
            throw new IllegalStateException("unknown action=" + action);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Stops location updates and frees the proxy on pause; activate builds a new proxy later
        // because it checks for null.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.gaode_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.view_position) {
            moveToViewPosition();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        LOGD(TAG, "getInfoWindow()");
        View view = getLayoutInflater().inflate(R.layout.address_paopao, null);
        render(marker, view);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LOGD(TAG, "getInfoContents()");
        View view = getLayoutInflater().inflate(R.layout.address_paopao, null);
        render(marker, view);
        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the pin's bubble closes it; bubbles of other markers are left alone.
        if (marker.equals(mUserMakder)) {
            mUserMakder.hideInfoWindow();
        }
    }

    @Override
    public void onMapLoaded() {
        // include my position
        LatLngBounds bounds;
        // getMyLocation stays null until a fix arrives, so the bounds hold both points only when
        // one exists and otherwise only the target.
        if (mMap.getMyLocation() != null) {
            LatLng geo = new LatLng(mMap.getMyLocation().getLatitude(),
                    mMap.getMyLocation().getLongitude());
            bounds = new LatLngBounds.Builder()
                    .include(mCurrentLocation.geo)
                    .include(geo)
                    .build();
        } else {
            bounds = new LatLngBounds.Builder()
                    .include(mCurrentLocation.geo)
                    .build();
        }
        // The 150 passed to newLatLngBounds is padding, so neither point sits on the screen edge.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map closes the pin's bubble if it is open.
        if (mUserMakder.isInfoWindowShown()) {
            mUserMakder.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(mUserMakder)) {
            if (!mUserMakder.isInfoWindowShown()) {
                mUserMakder.showInfoWindow();
            }
        }

        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs after the bubble is shown.
        return false;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // Only the first activate call creates and starts the proxy; later calls while it exists
        // just replace the listener.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationData(
                    "lbs", 2000L, 10.0F, this);
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        // Cleared in every case so the next activate starts a new proxy.
        mAMapLocationManager = null;
    }

    @Override
    public void onLocationChanged( AMapLocation aLocation ) {
        LOGD(TAG, "onLocationChanged()");
        // Fixes that arrive after deactivate, or null fixes, are dropped.
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            // Uses the camera bearing at the time of each fix.
            float bearing = mMap.getCameraPosition().bearing;
            mMap.setMyLocationRotateAngle(bearing);// 设置小蓝点旋转角度
        }
    }

    /**
     * Only the AMapLocation overload forwards fixes; these platform location callbacks do nothing.
     */
    @Override
    public void onLocationChanged( Location location ) {
    }

    @Override
    public void onStatusChanged( String s, int i, Bundle bundle ) {
    }

    @Override
    public void onProviderEnabled( String s ) {
    }

    @Override
    public void onProviderDisabled( String s ) {
    }

    /**
     * Listeners are registered before the extras are read; a missing bundle or an empty address
     * throws. Missing latitude or longitude keys read as 0.0, which puts the pin at 0,0.
     */
    private void initViewPosition() {
        // register listener
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setInfoWindowAdapter(this);
        mMap.setOnMapLoadedListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setLocationSource(this);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置

        Bundle bundle = getIntent().getBundleExtra("com.company.project.map.EXTRA_LONGLAT");
        if (bundle == null) {
            throw new IllegalStateException("no geo position");
        }
        mCurrentLocation = new CurrentLocation();
        mCurrentLocation.geo = new LatLng(bundle.getDouble("latitude"),
                bundle.getDouble("longitude"));
        mCurrentLocation.address = bundle.getString("address");
        if (TextUtils.isEmpty(mCurrentLocation.address)) {
            throw new IllegalStateException("no address");
        }
        LOGD(TAG, "initViewPosition() : " + mCurrentLocation);
        // Must follow filling mCurrentLocation, since the pin takes its position and snippet from
        // it.
        addMarkersToMap();
    }

    /**
     * Logs only; the map gets no listeners or pin, and mCurrentLocation stays null, so
     * moveToViewPosition does nothing.
     */
    private void initGetPosition() {
        LOGD(TAG, "initGetPosition() : not support");
    }

    private void initPickAndSend() {
        LOGD(TAG, "initPickAndSend() : not support");
    }

    /**
     * Menu action that pans back to the target position without changing zoom; it does nothing
     * when no target was loaded.
     */
    private void moveToViewPosition() {
        if (mCurrentLocation == null) {
            return;
        }
        mMap.animateCamera(CameraUpdateFactory.changeLatLng(mCurrentLocation.geo));
    }

    /**
     * The pin is fixed in place, and its snippet is set to the address so that render can fill the
     * bubble.
     */
    private void addMarkersToMap() {
        mUserMakder = mMap.addMarker(new MarkerOptions()
                .position(mCurrentLocation.geo)
                .icon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_show_pin)))
                .perspective(true)
                .draggable(false));
        mUserMakder.setSnippet(mCurrentLocation.address);
    }

    /**
     * Copies the marker's snippet into the address text view of the inflated bubble layout.
     */
    public void render( Marker marker, View view ) {
        TextView textView = (TextView)view.findViewById(R.id.address);
        String address = marker.getSnippet();
        textView.setText(address);
    }
}
