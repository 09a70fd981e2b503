// Stand-in for the AMap (Gaode) map SDK's UiSettings (the SDK is not served): state only.
package com.amap.api.maps;

public class UiSettings {
    private boolean mMyLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
