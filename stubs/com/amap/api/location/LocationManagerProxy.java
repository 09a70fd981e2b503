// Stand-in for the old AMap (Gaode) location SDK's LocationManagerProxy (the SDK is not served):
// fixes come from the platform LocationManager (last known and updates). "lbs" means the network
// and GPS providers; each fix is passed on as an AMapLocation with its address looked up through
// the platform Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final Context mContext;
    private final LocationManager mManager;
    private final Map<AMapLocationListener, LocationListener> mRelays = new HashMap<>();

    private LocationManagerProxy(Context context) {
        mContext = context;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context.getApplicationContext());
    }

    /** The newest last-known fix of the provider(s), or null when there is none. */
    public AMapLocation getLastKnownLocation(String provider) {
        Location best = null;
        for (String p : platformProviders(provider)) {
            Location l = mManager.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best == null ? null : toAMapLocation(best);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        LocationListener relay = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        removeUpdates(listener);
        mRelays.put(listener, relay);
        for (String p : platformProviders(provider)) {
            mManager.requestLocationUpdates(p, minTime, minDistance, relay, Looper.getMainLooper());
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener relay = mRelays.remove(listener);
        if (relay != null) {
            mManager.removeUpdates(relay);
        }
    }

    /** The SDK's own spelling. Stops every request made through this proxy. */
    public void destory() {
        for (LocationListener relay : mRelays.values()) {
            mManager.removeUpdates(relay);
        }
        mRelays.clear();
    }

    private List<String> platformProviders(String provider) {
        List<String> result = new ArrayList<>();
        List<String> all = mManager.getAllProviders();
        if (LocationProviderProxy.AMapNetwork.equals(provider)) {
            for (String p : new String[] {LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER}) {
                if (all.contains(p)) {
                    result.add(p);
                }
            }
        } else if (all.contains(provider)) {
            result.add(provider);
        }
        return result;
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation result = new AMapLocation(location);
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(mContext).getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    result.setAddress(found.get(0));
                }
            } catch (IOException e) {
                // No address service: the fix goes on without its address.
            }
        }
        return result;
    }
}
