// Stand-in for the AMap (Gaode) map SDK's UiSettings (the SDK is not served): no map controls are
// drawn, so the setting has nothing to change.
package com.amap.api.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
