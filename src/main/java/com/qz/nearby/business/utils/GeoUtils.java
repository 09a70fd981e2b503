package com.qz.nearby.business.utils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tag paths and distances.
 *
 * A tag path is "/" followed by segments joined with "/": the location's country, province and
 * city (the city scope), then either the deeper location names (geo tags, e.g.
 * "/CN/Guangdong/Shenzhen/Nanshan") or a tag name scoped to the city (custom tags, e.g.
 * "/CN/Guangdong/Shenzhen/football"). The last segment is the tag name.
 */
public class GeoUtils {

    private static final int CITY_SCOPE_SEGMENTS = 3;

    private GeoUtils() {
    }

    /**
     * The last segment of the path; a path without "/" is returned as it is.
     */
    public static String getTagNameFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "/country/province/city" of the location, or "" when one of the three is missing.
     */
    public static String getCityScope(Geo geo) {
        if (geo == null || TextUtils.isEmpty(geo.country) || TextUtils.isEmpty(geo.province)
                || TextUtils.isEmpty(geo.city)) {
            return "";
        }
        return "/" + geo.country + "/" + geo.province + "/" + geo.city;
    }

    /**
     * The first three segments of the path ("/country/province/city"), or "" when the path is
     * shorter.
     */
    public static String getCityScope(String path) {
        List<String> segments = segments(path);
        if (segments.size() < CITY_SCOPE_SEGMENTS) {
            return "";
        }
        return "/" + TextUtils.join("/", segments.subList(0, CITY_SCOPE_SEGMENTS));
    }

    /**
     * Path of a tag named name in the location's city.
     */
    public static String buildTagPath(Geo geo, String name) {
        return getCityScope(geo) + "/" + name;
    }

    /**
     * The tags that are not one of the location's own names (country, province, city, district,
     * street).
     */
    public static String[] removeGeoTag(Geo geo, String[] tags) {
        List<String> result = new ArrayList<String>();
        if (tags != null) {
            for (String tag : tags) {
                if (!(tag.equals(geo.country) || tag.equals(geo.province)
                        || tag.equals(geo.city) || tag.equals(geo.district)
                        || tag.equals(geo.street))) {
                    result.add(tag);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The place the tag belongs to, written as an address (segments run together, as Chinese
     * addresses are): the path without the country and without the tag name itself. For example
     * "/CN/Guangdong/Shenzhen/Nanshan" with name "Nanshan" gives "GuangdongShenzhen".
     */
    public static String getAddress(String path, String name) {
        List<String> segments = segments(path);
        if (!segments.isEmpty() && segments.get(segments.size() - 1).equals(name)) {
            segments.remove(segments.size() - 1);
        }
        if (!segments.isEmpty()) {
            segments.remove(0);
        }
        return TextUtils.join("", segments);
    }

    /**
     * Distance text from the current location (PreUtils.getGeo) to geo, or "" when either is
     * unknown.
     */
    public static String getDistance(Context ctx, Geo geo) {
        if (geo == null || !geo.isValid()) {
            return "";
        }
        return getDistanceString(ctx, geo.latitude, geo.longitude);
    }

    /**
     * Metres from the current location to the point; Integer.MAX_VALUE while the current
     * location is unknown.
     */
    public static int getDistance(Context ctx, double latitude, double longitude) {
        Geo me = PreUtils.getGeo(ctx);
        if (me == null) {
            return Integer.MAX_VALUE;
        }
        float[] results = new float[1];
        Location.distanceBetween(me.latitude, me.longitude, latitude, longitude, results);
        return Math.round(results[0]);
    }

    /**
     * "350m" below one kilometre, "1.2km" from there on; "" while the current location is
     * unknown.
     */
    public static String getDistanceString(Context ctx, double latitude, double longitude) {
        int meters = getDistance(ctx, latitude, longitude);
        if (meters == Integer.MAX_VALUE) {
            return "";
        }
        if (meters < 1000) {
            return meters + ctx.getString(R.string.meter);
        }
        return String.format(Locale.US, "%.1f", meters / 1000f) + ctx.getString(R.string.kilometer);
    }

    private static List<String> segments(String path) {
        List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(path)) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }
}
