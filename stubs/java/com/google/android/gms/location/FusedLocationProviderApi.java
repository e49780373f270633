// Stand-in for Google Play services location (it only calls into the Play services app, which
// Robolectric has not): the location device of a phone. Its fixes come from the host (the start
// command or a test) through setMockLocation.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last fix handed in and the listeners registered for updates. Fixes reach the
 * listeners on the main looper, and only while the client they were registered with is
 * connected; a listener whose client has disconnected is dropped.
 */
public class FusedLocationProviderApi {

    private final List<Registration> registrations = new ArrayList<>();
    private Location lastLocation;

    FusedLocationProviderApi() {
    }

    /**
     * The last fix handed in through setMockLocation, or null when there was none.
     */
    public synchronized Location getLastLocation(GoogleApiClient client) {
        return lastLocation;
    }

    /**
     * Registers the listener (again registering the same listener replaces the old
     * registration) and, if there is a fix already, posts it to the listener.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeRegistration(listener);
        final Registration registration = new Registration(client, listener);
        registrations.add(registration);
        if (lastLocation != null) {
            final Location location = lastLocation;
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    deliver(registration, location);
                }
            });
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeRegistration(listener);
    }

    /**
     * The host's part of a device: a new fix. It becomes the last location at once and is posted
     * to every registered listener. The client may be null, since the fix is the device's.
     */
    public synchronized void setMockLocation(GoogleApiClient client, final Location location) {
        lastLocation = location;
        for (final Registration registration : registrations) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    deliver(registration, location);
                }
            });
        }
    }

    private void deliver(Registration registration, Location location) {
        synchronized (this) {
            if (!registrations.contains(registration)) {
                return;
            }
            if (!registration.client.isConnected()) {
                registrations.remove(registration);
                return;
            }
        }
        registration.listener.onLocationChanged(location);
    }

    /**
     * A handler made at each use, since this object outlives a test's main looper state.
     */
    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private void removeRegistration(LocationListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).listener == listener) {
                registrations.remove(i);
            }
        }
    }

    /**
     * A listener and the client it was registered through.
     */
    private static class Registration {
        final GoogleApiClient client;
        final LocationListener listener;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }
}
