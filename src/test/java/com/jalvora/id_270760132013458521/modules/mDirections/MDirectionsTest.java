/*
 * Opens the directions module from the menu, either with a fixed fused position or with GPS turned
 * off. It checks the destination marker, the distance line, the route handed on, and the prompt
 * shown without location. The expected distance text is built here with the app's own Util
 * formatter, measured from the fixed position to the destination coordinates, so it only matches
 * when the app measured from that position. tearDown clears the mock fix because the fused
 * location API keeps it beyond a test.
 */
package com.jalvora.id_270760132013458521.modules.mDirections;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.awaitText;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.sent;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The directions module opened from the menu: the destination on the map, the distance from the
 * person's position, the route handed to a maps app, and the screen without location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MDirectionsTest {

    /**
     * The person's position; setUp gives it the same coordinates before each test.
     */
    private final Location here = new Location("fused");

    @Before
    public void setUp() {
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
    }

    /** The location device outlives the test: it forgets the fix, as for the next test's phone. */
    @After
    public void tearDown() {
        LocationServices.FusedLocationApi.setMockLocation(null, null);
    }

    /** The text the distance line shows for the fix and the destination of the data. */
    private String distance() {
        // The same point the route intent names below, q=52.5251,13.3694.
        Location destination = new Location("destination");
        destination.setLatitude(52.5251);
        destination.setLongitude(13.3694);
        // distanceTo returns metres, and the formatted string must equal the line the module
        // shows.
        return "Distance: " + Util.getDistanceFormatted(here.distanceTo(destination));
    }

    private static Marker destinationMarker(AppDriver d) {
        // Waits until the map exists and holds at least one marker, then treats the first marker
        // as the destination; if the wait runs out, await returns null and the test stops here.
        MapView map = await(d, MapView.class, m -> m.getMap() != null && !m.getMap().getMarkers().isEmpty());
        return map.getMap().getMarkers().get(0);
    }

    @Test
    public void apiPathShowsDestinationDistanceAndHandsTheRouteOn() throws Exception {
        // Set before the app starts, so the module finds a fix as soon as it opens.
        LocationServices.FusedLocationApi.setMockLocation(null, here);
        AppDriver d = start("{}");
        open(d, "Directions");

        assertEquals("Jalvora workshop", destinationMarker(d).getTitle());
        assertTrue(awaitText(d, distance()));

        d.tap("Route");
        // The route goes out as ACTION_VIEW with a navigation URI holding the destination's
        // latitude and longitude.
        assertEquals("google.navigation:q=52.5251,13.3694", sent(d, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void withoutLocationServicesItAsksAndGoesOnWithoutPosition() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning off only the GPS provider is enough to bring up the prompt below.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver d = start("{}");
        open(d, "Directions");

        assertTrue(awaitText(d, "Your location is not available. Turn on location services?"));
        // After Cancel the module carries on: a notice replaces the distance line, and the marker
        // still shows.
        d.tap("Cancel");
        assertTrue(d.texts().contains("Your position is not known."));
        assertEquals("Jalvora workshop", destinationMarker(d).getTitle());
    }

    @Test
    public void parsePathOldStyleShowsTheRowsDestination() throws Exception {
        LocationServices.FusedLocationApi.setMockLocation(null, here);
        // The old-style Parse rows have to give the same destination and distance as the API path.
        AppDriver d = start("{\"parse\":true,\"newstyle\":false}");
        open(d, "Directions");

        assertEquals("Jalvora workshop", destinationMarker(d).getTitle());
        assertTrue(awaitText(d, distance()));
    }
}
