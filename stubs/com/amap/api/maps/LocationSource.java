// Stand-in for the AMap (Gaode) map SDK's LocationSource (the SDK is not served): the map
// activates it to get the device position for its "my location" point.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
