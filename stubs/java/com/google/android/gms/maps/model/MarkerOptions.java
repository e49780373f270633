// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): what a marker is made from.
package com.google.android.gms.maps.model;

/**
 * Position, title and snippet of a marker to be added with GoogleMap.addMarker.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
