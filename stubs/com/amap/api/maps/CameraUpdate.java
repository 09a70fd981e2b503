// Stand-in for the AMap (Gaode) map SDK's camera move (the SDK is not served).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition from);
}
