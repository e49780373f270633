// Stand-in for Google Play services (it only calls into the Play services app, which Robolectric
// has not): the result of a failed connection.
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect. The stand-in client always connects, so nothing
 * creates one; the type is here for OnConnectionFailedListener.
 */
public class ConnectionResult {

    private ConnectionResult() {
    }
}
