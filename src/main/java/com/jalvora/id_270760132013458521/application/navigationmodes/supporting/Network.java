/*
 * Reports whether the active network is connected.
 */
package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class Network {

    public static boolean isUserConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that gives
        // false.
        return info != null && info.isConnected();
    }
}
