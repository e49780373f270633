// Stand-in for Google Play services (it only calls into the Play services app, which Robolectric
// has not): names an API a GoogleApiClient is built with, such as LocationServices.API.
package com.google.android.gms.common.api;

/**
 * An API of Google Play services, known here by its name only.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
