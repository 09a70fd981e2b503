// Stand-in for the AMap (Gaode) map SDK's marker icon (the SDK is not served): nothing is drawn.
package com.amap.api.maps.model;

public class BitmapDescriptor {
}
