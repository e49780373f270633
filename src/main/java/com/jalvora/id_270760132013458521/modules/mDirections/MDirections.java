/*
 * Shows one destination and the person's distance to it, fed by two paths that can arrive in
 * either order. Data comes in through one of the onRedrawView variants into setDestination. The
 * map arrives asynchronously in onMapReady, and the marker is placed by whichever of the two comes
 * second. Location starts when onResume connects the client: onConnected calls startLocation,
 * which checks location services and the permission before requesting updates. Each fix lands in
 * onLocationChanged, which refreshes the distance text and frames the camera. The MapView receives
 * every lifecycle call by hand, because it cannot observe the fragment itself.
 */
package com.jalvora.id_270760132013458521.modules.mDirections;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment of the directions module: the destination on the map together with the person's
 * position, the distance between them, and a button that hands the route to the phone's maps app.
 * Without location services the person is asked to turn them on, as in MLocations; declining, or
 * refusing the permission, leaves the screen without a position.
 */
public class MDirections extends MainFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {

    /**
     * Lets onRequestPermissionsResult tell this fragment's location request apart from other
     * permission results.
     */
    private static final int GPS_PERMISSION_CODE = 254;
    /**
     * The zoom of the camera on the destination while the position is unknown.
     */
    private static final float DESTINATION_ZOOM = 15f;

    private JsonHelper.DesignHelper designHelper;
    private View rootView;
    private MapView mapView;
    private GoogleMap map;
    private Marker destinationMarker;
    private TextView textViewDistance;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest;
    /**
     * The latest fix, null until the first one arrives; it decides both the camera framing and
     * which distance text is shown.
     */
    private Location myLocation;

    /**
     * Null until a redraw supplies data, which is why showDestination, updateDistance and the
     * route button all return early on null.
     */
    private LatLng destination;
    private String destinationTitle;

    /**
     * Set once the person declined location services or the permission; no more asking then.
     */
    private boolean noLocation = false;
    /**
     * Kept so that a second dialog is not stacked on a visible one, and so that onPause can
     * dismiss it.
     */
    private AlertDialog requestGPSDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        // The view and the client are built only once; on reuse, the old view is detached from its
        // previous parent, since a view may belong to one parent only and adding it again would
        // throw.
        if (rootView == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            rootView = inflater.inflate(R.layout.mdirections, container, false);
            rootView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            mapView = (MapView) rootView.findViewById(R.id.mdirections_map);
            // MapView needs onCreate before getMapAsync; the later lifecycle methods forward the
            // remaining calls.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);

            textViewDistance = (TextView) rootView.findViewById(R.id.mdirections_distance);
            textViewDistance.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            textViewDistance.setText(R.string.mdirections_locating);

            Button buttonRoute = (Button) rootView.findViewById(R.id.mdirections_route);
            buttonRoute.setTextColor(Color.parseColor(designHelper.getContent().getColors().getButton_text()));
            buttonRoute.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
            buttonRoute.setOnClickListener(onRouteClick);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // The views, including textViewDistance, already exist here, so a redraw triggered from
        // this point can call updateDistance.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Reads "title", "lat" and "lng" of the first entry of "destination".
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleClasses) {
        if (moduleClasses == null) {
            return;
        }
        try {
            // A missing key or an empty "destination" array throws JSONException, which leaves the
            // previous destination in place.
            JSONObject jsDestination = moduleClasses.getModuleClasses().getJSONArray("destination").getJSONObject(0);
            setDestination(jsDestination.getString("title"), jsDestination.getDouble("lat"), jsDestination.getDouble("lng"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "title", "lat" and "lng" of the first row.
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        // An empty row list keeps the previous destination; only the first row is ever used.
        if (moduleDataJson == null || parseObjects == null || parseObjects.isEmpty()) {
            return;
        }
        ParseObject parseObject = parseObjects.get(0);
        setDestination(parseObject.getString("title"), parseObject.getDouble("lat"), parseObject.getDouble("lng"));
    }

    private void setDestination(String title, double lat, double lng) {
        destinationTitle = title;
        destination = new LatLng(lat, lng);
        showDestination();
        updateDistance();
        setScreenShotReady();
    }

    /**
     * Puts the destination's marker on the map, once both are there, and moves the camera.
     */
    private void showDestination() {
        if (map == null || destination == null) {
            return;
        }
        // Removing the old marker stops repeated redraws from stacking several markers on the map.
        if (destinationMarker != null) {
            destinationMarker.remove();
        }
        destinationMarker = map.addMarker(new MarkerOptions().position(destination).title(destinationTitle));
        moveCamera();
    }

    /**
     * Fits the destination and the position into the map, or centres the destination while the
     * position is unknown.
     */
    private void moveCamera() {
        if (map == null || destination == null || getActivity() == null) {
            return;
        }
        if (myLocation != null) {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(destination)
                    .include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                    .build();
            // The padding keeps both points about 50 dp inside the map edges instead of on the
            // border.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Units.dpToPx(getActivity(), 50)));
        } else {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(destination, DESTINATION_ZOOM, 0, 0)));
        }
    }

    private void updateDistance() {
        if (destination == null) {
            return;
        }
        if (myLocation == null) {
            // Without a fix, the text reads "no position" once the person has declined, and
            // "locating" while a fix may still come.
            textViewDistance.setText(noLocation ? R.string.mdirections_no_position : R.string.mdirections_locating);
            return;
        }
        Location locationTo = new Location("destination");
        locationTo.setLatitude(destination.latitude);
        locationTo.setLongitude(destination.longitude);
        // Location.distanceTo gives metres, which Util turns into the displayed string.
        textViewDistance.setText(getString(R.string.mdirections_distance,
                Util.getDistanceFormatted(myLocation.distanceTo(locationTo))));
    }

    /**
     * Hands the route to Google Maps' navigation, or else to any maps app that shows a geo: place.
     */
    View.OnClickListener onRouteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (destination == null) {
                return;
            }
            // A destination at 52.52, 13.405 gives "google.navigation:q=52.52,13.405"; the
            // fallback becomes "geo:52.52,13.405?q=52.52,13.405(Title)", with the title encoded so
            // that spaces or brackets do not break the URI.
            String coordinates = destination.latitude + "," + destination.longitude;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates)));
            } catch (ActivityNotFoundException e) {
                Uri geo = Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(destinationTitle) + ")");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, geo));
                } catch (ActivityNotFoundException e1) {
                    // The message shows the geo URI that no installed app could open.
                    Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), geo), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Starts the location updates when location services are on and the permission is held;
     * otherwise asks for what is missing, unless the person has declined before.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocation() {
        // Once the person has declined, later connects return here and do not ask again;
        // getActivity is null after the fragment is detached.
        if (noLocation || getActivity() == null) {
            return;
        }
        if (!Util.isLocationEnabled(getActivity())) {
            askForLocationServices();
            return;
        }
        if (!checkLocationPermission()) {
            // The answer arrives in onRequestPermissionsResult, which calls this method again on a
            // grant.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSION_CODE);
            return;
        }
        if (locationRequest == null) {
            // Built on the first call and reused on every reconnect: updates about every 5000 ms,
            // but accepted as often as every 16 ms.
            locationRequest = LocationRequest.create()
                    .setInterval(5000)
                    .setFastestInterval(16)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        if (map != null) {
            // The blue my-location layer needs the permission, which is known to be held at this
            // point; onMapReady enables it too when the map arrives after a fix.
            map.setMyLocationEnabled(true);
        }
        // The last known fix fills the screen immediately instead of waiting for the first update;
        // it can be null, for example right after location services were switched on.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    /**
     * The same question as in MLocations. OK opens the location settings; the check runs again
     * when the person comes back (onResume connects, onConnected starts the location).
     */
    private void askForLocationServices() {
        // onConnected runs on every resume, so without this check a second dialog could open over
        // the first.
        if (requestGPSDialog != null && requestGPSDialog.isShowing()) {
            return;
        }
        // Not cancelable, so the person must choose: back cannot dismiss the dialog without
        // answering.
        requestGPSDialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.mdirection_no_gps))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!isDetached() && getActivity() != null) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel sets noLocation, so the next onConnected does not ask again.
                        dialog.cancel();
                        goWithoutLocation();
                    }
                })
                .create();
        requestGPSDialog.show();
    }

    private void goWithoutLocation() {
        noLocation = true;
        // Switches the distance text from "locating" to "no position".
        if (!isDetached() && getActivity() != null) {
            updateDistance();
        }
    }

    private boolean checkLocationPermission() {
        return Util.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GPS_PERMISSION_CODE) {
            // The permission is checked directly rather than read from grantResults, which can be
            // empty when the request is interrupted.
            if (checkLocationPermission()) {
                startLocation();
            } else {
                goWithoutLocation();
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A non-null myLocation means updates were started, so the permission was held.
        if (myLocation != null) {
            map.setMyLocationEnabled(true);
        }
        // Covers the case where the destination arrived before the map did.
        showDestination();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after each connect, so returning from the location settings repeats the whole
        // check.
        startLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Every fix updates the distance; the first one also brings the position into the camera.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Computed before myLocation is overwritten, so that only the first fix moves the camera.
        boolean isFirstFix = myLocation == null;
        myLocation = location;
        // The fix is kept even when the fragment is not added, so a later showDestination can
        // still frame it.
        if (!isAdded()) {
            return;
        }
        updateDistance();
        if (isFirstFix) {
            moveCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Pairs with connect in onResume, so the client only runs while the fragment is resumed.
        mGoogleApiClient.disconnect();
        if (mapView != null) {
            mapView.onPause();
        }
        // The dialog would leak its window when the activity goes away.
        if (requestGPSDialog != null && requestGPSDialog.isShowing()) {
            requestGPSDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // The MapView writes its own state, such as the camera, into the same bundle.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }
}
