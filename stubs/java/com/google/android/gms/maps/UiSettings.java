// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): the settings of a map's own controls.
package com.google.android.gms.maps;

/**
 * The map's controls. The stand-in map draws none, so the settings are only kept.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
