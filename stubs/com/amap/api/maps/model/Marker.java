// Stand-in for the AMap (Gaode) map SDK's Marker (the SDK is not served): nothing is drawn, the
// marker keeps its snippet and info-window state.
package com.amap.api.maps.model;

public class Marker {
    private String mSnippet;
    private boolean mInfoWindowShown;

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }
}
