// Stand-in for Google Play services location (it only calls into the Play services app, which
// Robolectric has not): receives the fixes of FusedLocationApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told about each new location fix.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
