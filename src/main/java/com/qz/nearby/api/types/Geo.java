/*
 * Describes a location as coordinates plus an address split into country, province, city, district
 * and street, with encoding naming the coordinate system. Every constructor runs clear() first, so
 * unset fields take its defaults. clone() and clone(Geo) copy all eleven fields into a fresh or
 * given object; Pubsub and Comments hold Geo values and call clear() and clone() on them. Only
 * @Expose fields reach JSON, so localDatabaseId is never sent.
 */
package com.qz.nearby.api.types;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class Geo {
    @Expose
    public double latitude;
    @Expose
    public double longitude;
    @Expose
    public String address;
    @Expose
    public int encoding;
    @Expose
    public int range;
    @Expose
    public String country;
    @Expose
    public String province;
    @Expose
    public String city;
    @Expose
    public String district;
    @Expose
    public String street;

    public long localDatabaseId;

    // coordinate encodings
    public final static int ENCODING_WGS84 = 1;
    public final static int ENCODING_GCJ02 = 2;
    public final static int ENCODING_BD09LL = 3;

    public Geo() {
        clear();
    }

    public Geo(String address, double latitude, double longitude, int range) {
        clear();
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.range = range;
    }

    /**
     * Leaves range at 0, so Pubsub.hasDest() is false for a dest built here even with positive
     * coordinates.
     */
    public Geo(String address, double latitude, double longitude) {
        clear();
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void clear() {
        latitude = 0.0;
        longitude = 0.0;
        address = "";
        // Defaults to ENCODING_GCJ02 and to the country code of Locale.CHINA, "CN".
        encoding = 2;
        range = 0;

        country = Locale.CHINA.getCountry();
        province = "";
        city = "";
        district = "";
        street = "";

        localDatabaseId = 0;
    }

    public Geo clone() {
        return clone(new Geo());
    }

    /**
     * Writes into u and returns it, so a caller can refill an existing object; String references
     * are shared between the two.
     */
    public Geo clone(Geo u) {
        u.localDatabaseId = localDatabaseId;
        u.address = address;
        u.latitude = latitude;
        u.longitude = longitude;
        u.encoding = encoding;
        u.range = range;
        u.country = country;
        u.province = province;
        u.city = city;
        u.district = district;
        u.street = street;
        return u;
    }

    /**
     * Needs both values strictly positive: 0.0 fails, and so does any point with a negative
     * latitude or longitude, e.g. latitude -33.9.
     */
    public boolean isValid() {
        // TODO: we should check all the fields and make sure we should not push incomplete geo tag
        return (latitude > 0 && longitude > 0);
    }

    // TODO: a better naming
    public boolean hasAddress() {
        return (!TextUtils.isEmpty(this.address));
    }


    public String toString() {
        String s = "";
        s += "local database id=" + localDatabaseId;
        s += ", latitude=" + latitude;
        s += ", longitude=" + longitude;
        s += ", address=\"" + address + "\"";
        s += ", encoding=" + showEncoding(encoding);
        s += ", range=" + range;
        s += ", country=\"" + country + "\"";
        s += ", province=\"" + province + "\"";
        s += ", city=\"" + city + "\"";
        s += ", district=\"" + district + "\"";
        s += ", street=\"" + street + "\"";

        return s;
    }

    /**
     * Any value other than 1, 2 or 3, including 0, throws, which makes toString() throw for such a
     * Geo.
     */
    private static String showEncoding(int encoding) {
        String s = "";
        switch (encoding) {
            case ENCODING_BD09LL:
                s = "bd09ll";
                break;
            case ENCODING_GCJ02:
                s = "gcj02";
                break;
            case ENCODING_WGS84:
                s = "wgs84";
                break;
            default: {
                throw new IllegalStateException("unknown encoding=" + encoding);
            }
        }
        return s;
    }
}
