// Stand-in for the old AMap (Gaode) location SDK's fix (the SDK is not served): a platform
// Location plus the address parts the SDK reports, filled by LocationManagerProxy from the
// platform Geocoder (empty when it has no answer).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    private String mCountry = "";
    private String mProvince = "";
    private String mCity = "";
    private String mDistrict = "";
    private String mStreet = "";
    private String mAddress = "";

    public AMapLocation(Location location) {
        super(location);
    }

    void setAddress(Address address) {
        mCountry = orEmpty(address.getCountryCode());
        mProvince = orEmpty(address.getAdminArea());
        mCity = orEmpty(address.getLocality());
        mDistrict = orEmpty(address.getSubLocality());
        mStreet = orEmpty(address.getThoroughfare());
        mAddress = orEmpty(address.getAddressLine(0));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getAddress() {
        return mAddress;
    }
}
