package com.jalvora.id_270760132013458521.modules.mrcap.hereweare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MMrCapHereWeAreTest {

    @After
    public void noFix() {
        LocationServices.FusedLocationApi.setMockLocation(null, null);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String distance(Location from, double lat, double lng) {
        return Util.getDistanceFormatted(from.distanceTo(fix(lat, lng)));
    }

    /**
     * With a fix the places are listed nearest first with their distances; the map button shows
     * the map with a marker a place, the list button the list again; a place's row and its info
     * window open the module it links to.
     */
    @Test
    public void listsPlacesByDistanceAndSwitchesToTheMap() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        Location fix = fix(52.52, 13.405);
        LocationServices.FusedLocationApi.setMockLocation(null, fix);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "Here we are");

        List<String> texts = d.texts();
        int shop = texts.indexOf("Old town shop");
        assertTrue(texts.toString(), shop >= 0);
        assertEquals(Arrays.asList("Old town shop", distance(fix, 52.5163, 13.3777),
                "Harbour kitchen", distance(fix, 52.5450, 13.4200),
                "Airport kiosk", distance(fix, 52.3667, 13.5033)), texts.subList(shop, shop + 6));

        View list = a.findViewById(R.id.mrcap_hereweare_list);
        MapView mapView = (MapView) a.findViewById(R.id.mrcap_hereweare_mapview);
        a.findViewById(R.id.mrcap_rb_map).performClick();
        d.idle(500);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, mapView.getVisibility());
        GoogleMap map = mapView.getMap();
        assertEquals(3, map.getMarkers().size());
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals("Harbour kitchen")) {
                map.performMarkerClick(m);
            }
        }
        d.idle(300);
        assertTrue(d.texts().containsAll(Arrays.asList("Fish and more by the water", distance(fix, 52.5450, 13.4200))));

        a.findViewById(R.id.mrcap_rb_near).performClick();
        d.idle(300);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, mapView.getVisibility());
        assertTrue(d.tap("Harbour kitchen"));
        d.idle(1000);
        assertEquals("About us", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
    }

    /**
     * With location services off and the offer to turn them on declined, and with the location
     * permission refused when the map asks for it, the no-position toast shows; the places stay.
     */
    @Test
    public void withoutLocationOrPermissionTheToastShows() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "Here we are");
        assertTrue(d.texts().contains(a.getString(R.string.mdirection_no_gps)));
        assertTrue(d.tap(a.getString(android.R.string.cancel)));
        assertEquals(a.getString(R.string.toast_no_position_text), toast());
        assertTrue(d.texts().containsAll(Arrays.asList("Airport kiosk", "Old town shop", "Harbour kitchen")));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowToast.reset();
        ModuleScreens.open(d, "Here we are");
        a.findViewById(R.id.mrcap_rb_map).performClick();
        d.idle(500);
        Intent request = d.external.get(d.external.size() - 1);
        assertTrue(request.getAction(), request.getAction().endsWith("REQUEST_PERMISSIONS"));
        // the user refuses: Android hands the answer to the fragment that asked
        a.getFragmentManager().findFragmentByTag("270760100000000016").onRequestPermissionsResult(254,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        d.idle(300);
        assertEquals(a.getString(R.string.toast_no_position_text), toast());
    }

    /**
     * The location client connects, with a fix, before the map is ready: the places get their
     * distances, and the map shows them once it is ready.
     */
    @Test
    public void theClientMayConnectBeforeTheMap() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        Location fix = fix(52.52, 13.405);
        LocationServices.FusedLocationApi.setMockLocation(null, fix);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ((MainActivityApplication) a).changeFragmentInModule("270760100000000016", "208476396392023201");
        a.getFragmentManager().executePendingTransactions();
        ((MMrCapHereWeAre) a.getFragmentManager().findFragmentByTag("270760100000000016")).onConnected(null);
        d.idle(500);
        assertTrue(d.texts().contains(distance(fix, 52.5450, 13.4200)));
        a.findViewById(R.id.mrcap_rb_map).performClick();
        d.idle(500);
        assertEquals(3, ((MapView) a.findViewById(R.id.mrcap_hereweare_mapview)).getMap().getMarkers().size());
    }

    private static String toast() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }
}
