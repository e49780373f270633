package com.jalvora.id_270760132013458521.modules.mLocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLocationsTest {

    @After
    public void noFix() {
        LocationServices.FusedLocationApi.setMockLocation(null, null);
    }

    /**
     * The API path with a fix: a marker for each location, the camera at the fix (starts_at_current),
     * an info window with title, description, distance and target, whose click opens the target.
     */
    @Test
    public void apiPathShowsMarkersZoomsToTheFixAndOpensTheTarget() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        Location fix = fix(52.52, 13.405);
        LocationServices.FusedLocationApi.setMockLocation(null, fix);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        GoogleMap map = open(d, a);

        assertEquals(2, map.getMarkers().size());
        CameraPosition camera = map.getCameraPosition();
        assertEquals(52.52, camera.target.latitude, 1e-6);
        assertEquals(13.405, camera.target.longitude, 1e-6);

        // a dialog over the app (the permission request) pauses it, and it resumes: the markers stay
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "resume"));
        d.idle(300);
        assertEquals(2, map.getMarkers().size());

        Marker shop = marker(map, "Old town shop");
        map.performMarkerClick(shop);
        d.idle(300);
        Location there = fix(shop.getPosition().latitude, shop.getPosition().longitude);
        assertTrue(d.texts().toString(), d.texts().containsAll(Arrays.asList("Old town shop", "Our first shop, open daily",
                Util.getDistanceFormatted(fix.distanceTo(there)), "Welcome")));

        assertTrue(d.tap("Our first shop, open daily"));
        d.idle(1000);
        assertEquals("Welcome", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals("270760100000000001", a.getFragmentManager().findFragmentById(R.id.sliding_menu_content).getTag());
    }

    /**
     * The Parse path (old style, marker_<module id>) with location services off: the user declines
     * to turn them on, gets the no-position toast, and the camera fits the markers.
     */
    @Test
    public void parsePathWithoutLocationFitsTheMarkers() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":false}");
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "Locations");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(d.tap(a.getString(android.R.string.cancel)));
        assertEquals(a.getString(R.string.toast_no_position_text),
                ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        d.idle(1000);

        GoogleMap map = ((MapView) a.findViewById(R.id.mapViewGenericMap)).getMap();
        assertEquals(2, map.getMarkers().size());
        CameraPosition camera = map.getCameraPosition();
        // between the old town shop (52.5163, 13.3777) and the harbour kitchen (52.5450, 13.4200)
        assertTrue(camera.toString(), camera.target.latitude > 52.5163 && camera.target.latitude < 52.5450);
        assertTrue(camera.toString(), camera.target.longitude > 13.3777 && camera.target.longitude < 13.4200);
        assertFalse(marker(map, "Harbour kitchen") == null);
    }

    /**
     * Without a last known fix the map waits for one: the first fix of the updates sets it up, as
     * the client's connection before the map is ready does with a last known fix. The markers stay
     * where the camera was when the phone turns.
     */
    @Test
    public void theFirstFixSetsUpTheMapAlsoWhenTheClientIsFirst() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        GoogleMap map = open(d, a);
        d.location(52.52, 13.405);
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2, map.getMarkers().size());

        ((MainActivityApplication) a).changeFragmentInModule("270760100000000001", "208476396064867478");
        d.idle(1000);
        ((MainActivityApplication) a).changeFragmentInModule("270760100000000014", "506958707108611651");
        a.getFragmentManager().executePendingTransactions();
        ((MLocations) a.getFragmentManager().findFragmentByTag("270760100000000014")).onConnected(null);
        d.idle(500);
        map = ((MapView) a.findViewById(R.id.mapViewGenericMap)).getMap();
        assertEquals(2, map.getMarkers().size());
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-6);
        // the phone turns, and the new activity's map shows the markers where the camera was
        d.rotate();
        a = d.current();
        map = ((MapView) a.findViewById(R.id.mapViewGenericMap)).getMap();
        assertEquals(2, map.getMarkers().size());
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-6);
    }

    /**
     * Location services off: the user goes to their settings and comes back with them still off,
     * and the map goes on without a position. A location of another marker type gets its marker.
     */
    @Test
    public void backFromTheSettingsWithoutLocationTheMapFitsAllMarkers() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        GoogleMap map = open(d, a);
        assertTrue(d.tap(a.getString(android.R.string.ok)));
        Intent settings = ModuleScreens.sent(d, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        d.idle(4500);
        assertFits(map);
        assertEquals(2, map.getMarkers().size());

        JSONObject module = new JSONObject(AppDriver.request("GET", AppDriver.API + "/modules/270760100000000014", null));
        module.getJSONObject("settings").put("show_current_location", false);
        module.getJSONObject("classes").getJSONArray("locations").getJSONObject(1).put("marker_type", "pin");
        ((MLocations) a.getFragmentManager().findFragmentByTag("270760100000000014")).onRedrawView(new APSModuleClasses(module));
        d.idle(300);
        assertEquals(52.5450, marker(map, "Harbour kitchen").getPosition().latitude, 1e-6);
        assertFits(map);
    }

    /** The camera is between the old town shop (52.5163, 13.3777) and the harbour kitchen (52.5450, 13.4200). */
    static void assertFits(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        assertTrue(camera.toString(), camera.target.latitude > 52.5163 && camera.target.latitude < 52.5450);
        assertTrue(camera.toString(), camera.target.longitude > 13.3777 && camera.target.longitude < 13.4200);
    }

    static GoogleMap open(AppDriver d, Activity a) {
        ModuleScreens.open(d, "Locations");
        return ((MapView) a.findViewById(R.id.mapViewGenericMap)).getMap();
    }

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }
}
