// Stand-in for the AMap (Gaode) map SDK's Marker (the SDK is not served): nothing is drawn, the
// marker keeps its options, snippet and info-window state.
package com.amap.api.maps.model;

public class Marker {
    private final MarkerOptions mOptions;
    private String mSnippet;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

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
