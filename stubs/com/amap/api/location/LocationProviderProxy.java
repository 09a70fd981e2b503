// Stand-in for the old AMap (Gaode) location SDK's provider names (the SDK is not served).
package com.amap.api.location;

public class LocationProviderProxy {
    /** The SDK's network ("lbs") positioning, which also takes GPS fixes. */
    public static final String AMapNetwork = "lbs";
}
