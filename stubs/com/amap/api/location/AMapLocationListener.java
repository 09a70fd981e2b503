// Stand-in for the old AMap (Gaode) location SDK's listener (the SDK is not served).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
