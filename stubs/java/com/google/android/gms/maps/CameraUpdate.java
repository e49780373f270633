// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, worked out against the map it is applied to.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera position this update gives on the map, before the map clamps the zoom.
     */
    abstract CameraPosition apply(GoogleMap map);
}
