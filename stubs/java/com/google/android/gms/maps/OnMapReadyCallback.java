// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): told when the GoogleMap of a MapView can be used.
package com.google.android.gms.maps;

/**
 * Callback of MapView.getMapAsync.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
