package com.jalvora.id_270760132013458521.application.util.locationhandling;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckTest {

    private static final long NOW = 1_800_000_000_000L;
    private static final long MINUTE = 60_000L;

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private static final Location BEST = fix(LocationManager.GPS_PROVIDER, NOW, 50);

    /** Any fix beats none; more than two minutes apart, the time alone decides. */
    @Test
    public void noFixOrTwoMinutesApartTheTimeDecides() {
        assertTrue(LocationCheck.isBetterLocation(BEST, null));
        assertTrue(LocationCheck.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW + 3 * MINUTE, 900), BEST));
        assertFalse(LocationCheck.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW - 3 * MINUTE, 1), BEST));
    }

    /**
     * Within two minutes a more accurate fix wins; a newer one wins when it is as accurate, or
     * less accurate by 200 m at most and from the same provider.
     */
    @Test
    public void withinTwoMinutesTheAccuracyDecides() {
        assertTrue(LocationCheck.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW - MINUTE, 20), BEST));
        assertTrue(LocationCheck.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW + MINUTE, 50), BEST));
        assertTrue(LocationCheck.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW + MINUTE, 250), BEST));
        assertFalse(LocationCheck.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, NOW + MINUTE, 250), BEST));
        assertFalse(LocationCheck.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW + MINUTE, 251), BEST));
        assertFalse(LocationCheck.isBetterLocation(fix(LocationManager.GPS_PROVIDER, NOW - MINUTE, 50), BEST));
    }
}
