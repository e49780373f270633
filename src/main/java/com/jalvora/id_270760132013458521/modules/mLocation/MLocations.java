/*
 * Shows a set of points of interest as markers on a Google map inside a fragment, and can also
 * show and zoom to the device's location. Location data arrives through one of two onRedrawView
 * overloads, from Parse objects or from module JSON, and becomes a map of POI to MarkerOptions
 * plus the map settings. MapState holds the screen back until three things are in place: the
 * GoogleMap from onMapReady, the parsed data, and either a location fix or a decision to go
 * without one. Only then does setupMap(true) draw the markers and place the camera. The
 * GoogleApiClient connects in onResume and disconnects in onPause. The static marker collections
 * are shared across instances and are cleared by cleanUp unless the view is going away because of
 * a rotation.
 */
package com.jalvora.id_270760132013458521.modules.mLocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.application.util.locationhandling.LocationCheck;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.jalvora.id_270760132013458521.modules.modulehelpers.MapHandlers;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own callback for API client connection and failure, fused location updates,
 * the my-location button and map readiness, so every one of these events lands on the methods
 * below.
 */
public class MLocations extends MainFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created once, lazily, by enableLocationRequests, and shared by every instance because it is
     * static.
     */
    private static LocationRequest REQUEST ;

    private Location myLocation;
    /**
     * Each parsed POI mapped to the marker options built at its first position. A new map replaces
     * it on every redraw, and because it is static it survives a rotation.
     */
    private static HashMap<MapHandlers.POI, MarkerOptions> pOIs;
    /**
     * Maps each drawn marker's position to its POI, so the info-window click and adapter can find
     * the POI behind a marker. If two POIs share a first position, the one added later replaces
     * the earlier one.
     */
    private static HashMap<LatLng,MapHandlers.POI> mapMarkers;
    /**
     * The Marker objects currently on the map. They are kept so a later draw or cleanUp can remove
     * them.
     */
    static ArrayList<Marker> markers;
    View rootView;
    MapSettings mapSettings;

    private AlertDialog requestGPSDialog;

    private MapView mapView;
    private MapState mapState;
    ProgressBar progressBar;
    
    /**
     * Set by onConfigurationChanged and read once, then reset, by cleanUp to decide whether the
     * static collections are kept.
     */
    private boolean isRotating=false;

    public MLocations() {

    }

    /**
     * Builds the request only on the first call. It asks for an update every 5000 ms, accepts
     * updates as often as every 16 ms, and uses balanced power accuracy.
     */
    private void enableLocationRequests() {
        if (REQUEST == null){
            REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a first creation mapView is still null, because it is made in onCreateView. This
        // forward therefore only happens for an instance that still holds its old view.
        if(mapView!=null) {
            mapView.onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused across onCreateView calls. A reused view is first detached
        // from its old parent, because a View may have only one parent and adding it to the new
        // container would otherwise throw.
        if(rootView == null) {
            doInitialLayout(inflater, container, savedInstanceState);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {parent.removeView(rootView);}
        }
        // When the fragment is restored from saved state, the spinner is hidden straight away
        // instead of waiting for a redraw.
        if(savedInstanceState != null) {
            progressBar.setVisibility(View.GONE);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mapView!=null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connecting leads to onConnected, which either starts location updates or marks the
        // location step as done.
        mGoogleApiClient.connect();
        if(mapView != null) {
            mapView.onResume();
            // On a resume where location was not declined and permission is held, only the
            // my-location layer is restored (setupMap(false)). The markers and camera are left as
            // they are.
            if(!mapState.isNoLocation() && checkLocationPermission()) {
                enableLocationRequests();
                setupMap(false);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        isRotating=true;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The static collections outlive this fragment instance. They are kept across a rotation,
     * which onConfigurationChanged marks, or which recreates the activity, and cleared whenever else
     * the view goes, so stale markers are not carried into a new screen; a new view redraws them
     * from the module data.
     */
    private void cleanUp(){
        if(isRotating || getActivity().isChangingConfigurations()){
            isRotating=false;
        }
        else {
            if (mapMarkers != null) {
                mapMarkers = null;
            }
            if (markers != null) {
                // Markers are removed from the map only while a map view exists; the list is
                // dropped either way.
                if (mapView != null && !markers.isEmpty()) {
                    for (Marker marker : markers) {
                        marker.remove();
                    }
                }
                markers = null;
            }
            if (pOIs != null) {
                pOIs = null;
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with the connect in onResume, so location updates stop while the fragment is
        // paused.
        mGoogleApiClient.disconnect();
        if(mapView != null){
            mapView.onPause();
        }
        // An open location-services dialog is closed on pause. The next redraw that wants location
        // calls checkLocationSetup, which shows it again if services are still off.
        if(requestGPSDialog!= null && requestGPSDialog.isShowing()){
            requestGPSDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // cleanUp runs before the superclass call, while getActivity() is still available for its
        // isChangingConfigurations check.
        cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if(mapView != null){
            mapView.onLowMemory();
        }
    }

    private void doInitialLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh marker list for this view replaces any list left from an earlier instance.
        markers = new ArrayList<>();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        rootView = inflater.inflate(R.layout.generic_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.mapViewGenericMap);
        // The GoogleMap arrives later in onMapReady, which sets the MAP flag in MapState.
        mapView.getMapAsync(this);
        mapView.onCreate(savedInstanceState);
        mapState = new MapState();
        progressBar = (ProgressBar) rootView.findViewById(R.id.mapviewProgress);
        // Tints the spinner with the dominant color taken from the layout helper.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(Color.parseColor(Util.findDominantColor(getLayoutHelper())), PorterDuff.Mode.SRC_IN);
    }

    /**
     * When location services are off, a modal dialog offers either the system settings (answered
     * in onActivityResult with code 1919) or going on without location. When they are on, only the
     * permission is checked here and the result is discarded; the permission request itself is
     * made in MapState once every gate is met.
     */
    private void checkLocationSetup(){
        if(!Util.isLocationEnabled(getActivity())){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.mdirection_no_gps))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            if(!isDetached() && getActivity() != null) {
                                // The check guards against starting an activity from a fragment
                                // that is no longer attached to one.
                                startActivityForResult(intent, 1919);
                            }
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            dialog.cancel();
                            if(!isDetached()) {
                                // Marking NO_LOCATION first can complete the MapState gate and set
                                // up the map without a fix. Clearing LOCATION afterwards leaves a
                                // later fix free to count again.
                                mapState.setState(true, NO_LOCATION);
                                mapState.setState(false, LOCATION);
                                noLocationToast();
                            }
                        }
                    });
            requestGPSDialog = builder.create();
            requestGPSDialog.show();
        } else {
            checkLocationPermission();
        }
    }


    /**
     * Keys passed to MapState.setState to name which step finished or failed. The values only need
     * to be distinct from each other.
     */
    private static final int LOCATION   =   9892;
    private static final int NO_LOCATION=   9893;
    private static final int PARSE      =   9894;
    private static final int MAP        =   9991;

    @Override
    public void onRedrawView(String modJsonString, List<ParseObject> parseObjects) {
        // PARSE is cleared first so the map cannot be set up from half-built data. It is set again
        // at the end, which may trigger setupMap(true). A null or empty list leaves PARSE false,
        // so this call alone never sets up the map.
        progressBar.setVisibility(View.GONE);
        mapState.setState(false, PARSE);
        if(parseObjects != null && parseObjects.size()>=1) {
            try {
                // If the settings cannot be read, mapSettings keeps its earlier value, which may
                // be null. With null settings the check below takes the NO_LOCATION branch.
                JSONObject modJsonPrefs = new JSONObject(modJsonString).getJSONObject("settings");
                mapSettings = new MapSettings(
                        modJsonPrefs.getBoolean("show_current_location"),
                        modJsonPrefs.getInt("zoom_level"),
                        modJsonPrefs.getBoolean("starts_at_current")
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pOIs = new HashMap<>();
            for (ParseObject parseObject : parseObjects) {
                JSONArray jsonArrayPos = parseObject.getJSONArray("pos");
                // A point that fails to parse leaves a null entry in this array; the others are
                // still filled.
                LatLng[] positions = new LatLng[jsonArrayPos.length()];
                for (int i = 0; i < jsonArrayPos.length(); i++) {
                    try {
                        positions[i] = new LatLng(jsonArrayPos.getJSONObject(i).getDouble("lat"), jsonArrayPos.getJSONObject(i).getDouble("lng"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                MapHandlers.POI poi = MapHandlers.instantiatePOI(
                        positions,
                        parseObject.getJSONArray("images"),
                        parseObject.getString("image"),
                        parseObject.getString("marker_type"),
                        parseObject.getString("title"),
                        parseObject.getString("description"),
                        getTargetValue(parseObject)
                );
                MarkerOptions markerOptions = new MarkerOptions();
                // Every marker type is drawn at its first point: the map takes no marker without a
                // position.
                markerOptions.position(poi.getPositions()[0]);
                markerOptions.title(poi.getTitle());
                pOIs.put(poi, markerOptions);
            }
            // When the settings ask for the current location, the gate waits for a fix or for a
            // NO_LOCATION decision. Otherwise NO_LOCATION is set at once, so no fix is needed.
            if (mapSettings != null && mapSettings.isShowLocation()) {
                checkLocationSetup();
                enableLocationRequests();
            } else {
                mapState.setState(true, NO_LOCATION);
            }
            mapState.setState(true, PARSE);
        }
    }

    @Override
    public void onRedrawView(final APSModuleClasses moduleData) {
        // Uses the same PARSE gating as the Parse overload. A null moduleData, or a JSONException
        // partway through initializeLocations, leaves PARSE false, so the map is not set up from
        // this call.
        progressBar.setVisibility(View.GONE);
        mapState.setState(false, PARSE);
        if(moduleData != null) {
            try {
                initializeLocations(moduleData.getModuleData(),moduleData.getModuleClasses());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initializeLocations(final JSONObject module, final JSONObject entryClass) throws JSONException{
                JSONObject modJsonPrefs = module.getJSONObject("settings");
                JSONArray locationObjects = entryClass.getJSONArray("locations");
                // Settings are replaced only when show_current_location is present; otherwise the
                // earlier mapSettings stays in force.
                if(modJsonPrefs.has("show_current_location")) {
                    mapSettings = new MapSettings(
                            modJsonPrefs.getBoolean("show_current_location"),
                            modJsonPrefs.getInt("zoom_level"),
                            modJsonPrefs.getBoolean("starts_at_current")
                    );
                }
                pOIs = new HashMap<>();
                for(int i=0;i<locationObjects.length();i++){
                    JSONObject currentLocation = locationObjects.getJSONObject(i);
                    JSONArray jsonArrayPos = currentLocation.getJSONArray("pos");
                    LatLng positions[] = new LatLng[jsonArrayPos.length()];
                    for (int y = 0; y < jsonArrayPos.length(); y++){
                        try {
                            positions[y] = new LatLng(jsonArrayPos.getJSONObject(y).getDouble("lat"), jsonArrayPos.getJSONObject(y).getDouble("lng"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    MapHandlers.POI poi = MapHandlers.instantiatePOI(
                            positions,
                            currentLocation.has("images") ? currentLocation.getJSONArray("images") : null,
                            currentLocation.getString("image"),
                            currentLocation.getString("marker_type"),
                            currentLocation.getString("title"),
                            currentLocation.getString("description"),
                            getTargetValue(currentLocation)
                    );
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(poi.getPositions()[0]);
                    markerOptions.title(poi.getTitle());
                    pOIs.put(poi, markerOptions);
                }
                if(mapSettings != null && mapSettings.isShowLocation()){
                    checkLocationSetup();
                    enableLocationRequests();
                }
                else {
                    mapState.setState(true,NO_LOCATION);
                }
                mapState.setState(true, PARSE);
    }

    /**
     * Four readiness flags. Setup runs when map and data are both ready and there is either a fix
     * or a no-location decision. A success for a flag that is already set returns early, so setup
     * does not run twice. For example, MAP, then PARSE, then LOCATION leads to one setupMap(true),
     * and a second LOCATION success does nothing. A failure clears the flag, so the next success
     * is counted again.
     */
    private class MapState {
        private boolean shouldHandleFailure = false;
        private boolean mapReady = false, locationReady = false, noLocation = false, parseReady = false;

        public MapState(){
        }

        public void setState(boolean success, int which) {
            if (success) {
                // The switch has no default. An unknown key skips the flag update and goes
                // straight to the readiness check.
                switch (which) {
                    case LOCATION:
                        if(!locationReady){
                            locationReady = true;
                        }
                        else {
                            return;
                        }
                        break;
                    case NO_LOCATION:
                        if(!noLocation) {
                            noLocation = true;
                        }
                        else {
                            return;
                        }
                        break;
                    case PARSE:
                        if(!parseReady) {
                            parseReady = true;
                        }
                        else {
                            return;
                        }
                        break;
                    case MAP:
                        if (!mapReady) {
                            mapReady = true;
                        }
                        else {
                            return;
                        }
                        break;
                }
                if (mapReady && parseReady && (locationReady || noLocation)) {
                    // When location is wanted but permission is missing, permission is requested
                    // with code 254. setupMap still runs now, so the markers show while the answer
                    // is pending, and onRequestPermissionsResult then updates the location flags.
                    if (!noLocation && !checkLocationPermission() ) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                254);
                    }
                    setupMap(true);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                switch (which) {
                    case LOCATION:
                        locationReady = false;
                        break;
                    case NO_LOCATION:
                        noLocation = false;
                        break;
                    case PARSE:
                        parseReady = false;
                        break;
                    case MAP:
                        mapReady = false;
                        break;
                }
            }
        }
        public boolean isNoLocation() {
            return noLocation;
        }
    }

    /**
     * Map options read from the settings JSON or Parse data. zoomLevel is on a 0–100 scale that
     * zoomToMyLocation maps onto the map's own zoom range, and -1 makes setupMap fit all points
     * instead.
     */
    private class MapSettings {

        private boolean showLocation;
        private int zoomLevel;
        private boolean startAtCurrentLocation;

        public MapSettings(boolean showLocation, int zoomLevel, boolean startAtCurrentLocation){
            this.showLocation = showLocation;
            this.zoomLevel = zoomLevel;
            this.startAtCurrentLocation = startAtCurrentLocation;
        }

        public boolean isShowLocation() {
            return showLocation;
        }

        public int getZoomLevel() {
            return zoomLevel;
        }

        public boolean isStartAtCurrentLocation() {
            return startAtCurrentLocation;
        }
    }

    private boolean checkLocationPermission(){
        // Checks only ACCESS_FINE_LOCATION, the same permission that MapState requests.
        return Util.checkPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs only with permission. It subscribes this fragment to updates, reads the last known fix
     * (which may be null) and zooms to it if one is present.
     */
    private void initiateLocationServices() {
        if (Util.checkPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableLocationRequests();
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            zoomToMyLocation();
        }
    }

    /**
     * Without a fix nothing happens. With one, LOCATION is marked ready, which may complete the
     * MapState gate.
     */
    private void zoomToMyLocation(){
        if (myLocation != null) {

            mapState.setState(true, LOCATION);
            // Before the map is ready the camera waits: setupMap(true) zooms once the map is there.
            if(map != null && mapSettings != null && mapSettings.isStartAtCurrentLocation()) {

                float nMax = map.getMaxZoomLevel();
                float nMin = map.getMinZoomLevel();
                float oMin = 0f;
                float oMax = 100f;
                float oValue = mapSettings.getZoomLevel();
                float oRange = oMax - oMin;
                float nRange = nMax - nMin;
                // Linear map from the 0–100 setting onto the map's zoom range. For example, with a
                // min of 2, a max of 21 and a setting of 50: 50 × 19 / 100 + 2 = 11.5.
                float newValue = (((oValue - oMin) * nRange) / oRange) + nMin;

                // Centers on the fix at the computed zoom, with a 30° tilt and a bearing of 0.
                final CameraPosition cp = new CameraPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), newValue, 30, 0);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
            }
        }
    }

    /**
     * Needs mapMarkers to be non-null; setupMap(true) fills it just before calling this method.
     * The bounds cover every marker position plus the fix if there is one, with 50 dp of padding.
     * With no points at all the camera does not move.
     */
    private void fitMapBetweenPoints(){
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        boolean didIncludePoint = false;
        for (Map.Entry<LatLng,MapHandlers.POI> entry : mapMarkers.entrySet()) {
            latLngBoundsBuilder.include(entry.getKey());
            didIncludePoint = true;
        }
        if(myLocation != null){
            latLngBoundsBuilder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            didIncludePoint = true;
        }
        if(getActivity() != null && didIncludePoint){
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(),Units.dpToPx(getActivity(),50)));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without a location wish or without permission, LOCATION is marked done so the gate does
        // not wait for a fix that will never come.
        if (!mapState.isNoLocation() && checkLocationPermission() ) {
            initiateLocationServices();
        }
        else {
            mapState.setState(true, LOCATION);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first accepted fix is stored, and it counts as the location for map setup. Once
        // myLocation is set, later updates are ignored here.
        if (LocationCheck.isBetterLocation(location, myLocation)) {
            if(myLocation == null) {
                myLocation = location;
                mapState.setState(true, LOCATION);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the MAP flag is cleared, so a later MAP success is counted again.
        mapState.setState(false, MAP);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map carry out its default move to the user's location.
        return false;
    }


    /**
     * Finds the POI by the clicked marker's position. For a POI with a target module, a download
     * is started if the module's file does not exist, with the class name taken from ModulesList,
     * and the container then switches to that module in either case.
     */
    GoogleMap.OnInfoWindowClickListener onInfoClick = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(final Marker marker) {
            final MapHandlers.POI pOI = mapMarkers.get(marker.getPosition());

            ModulesList modulesList = new ModulesList();
            if(pOI != null  && pOI.getTargetValue() != null) {
                if (!Util.getFile(getActivity(), getAppId(), pOI.getTargetValue().getId()).exists()) {
                    startModuleDownload(
                            new String[]{pOI.getTargetValue().getId()},
                            new String[]{
                                    modulesList.getModuleForKey(pOI.getTargetValue().getModType()).getClassName()
                            });
                }
                switchFragmentInContainer(pOI.getTargetValue().getId(), pOI.getTargetValue().getModType());
            }
        }
    };


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // On a first creation mapMarkers is still null, so this draws nothing; the markers are
        // drawn later by setupMap(true).
        addMarkersToMap();
        if (myLocation != null) {
            // A fix that arrived before the map is counted now, ahead of MAP, so that MAP can
            // complete the gate.
            mapState.setState(true, LOCATION);
        }
        mapState.setState(true, MAP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 254 is the permission request made in MapState. If permission is refused or
        // location services are off, a toast is shown and the map goes on without a location; if
        // granted, LOCATION is marked ready.
        switch (requestCode) {
            case 254: {
                if (!checkLocationPermission() || !Util.isLocationEnabled(getActivity())) {
                    noLocationToast();
                    mapState.setState(false, LOCATION);
                    mapState.setState(true, NO_LOCATION);
                } else {
                    mapState.setState(true,LOCATION);
                }
            }
        }
    }

    private void noLocationToast() {
        // Inflates the custom toast layout, using the activity's toast_no_position_group view, if
        // present, as the parent for its layout parameters.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View toastView = inflater.inflate(R.layout.toast_no_position,
                (ViewGroup) getActivity().findViewById(R.id.toast_no_position_group));
        int offSet = 0;
        // On a tablet in landscape with the slideright menu, the toast is shifted by half the
        // sidebar width.
        if(getResources().getBoolean(R.bool.is_tablet) && getLayoutHelper().getMenu().getLayout().equals("slideright")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            offSet = (int)(Units.getSideBarWidth(getActivity())/2.0f);
        }
        // Creating a toast to inform the user that the GPS didn't return a position
        final Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, offSet,0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }


    /**
     * The first part turns on the my-location layer when location is wanted and permitted; the
     * lint warning is suppressed because permission is checked at runtime. With setupNew, the
     * marker lookup is rebuilt, the markers are drawn and the camera is placed.
     */
    @SuppressWarnings("MissingPermission")
    private void setupMap(boolean setupNew) {
        if(!(map == null || mapState == null)) {
            if (!mapState.isNoLocation() && checkLocationPermission() ) {
                map.setOnMyLocationButtonClickListener(MLocations.this);
                // Refreshes the stored fix from the last known location, which may be null.
                myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
        if(setupNew) {
            mapMarkers = new HashMap<>();
            addMarkersToMap();

            // Zooms to the fix only when the settings give a zoom level other than -1, ask for
            // location, and location was not declined; in every other case it fits all points.
            if (mapSettings != null && mapSettings.getZoomLevel() != -1 && mapSettings.isShowLocation() && ! mapState.isNoLocation()) {
                zoomToMyLocation();
            } else {
                fitMapBetweenPoints();
            }
        }
    }

    /**
     * Does nothing until both pOIs and mapMarkers exist. It fills mapMarkers from each POI's first
     * position and registers the adapter with the current mapMarkers and myLocation.
     */
    private void addMarkersToMap(){
        if(pOIs != null && mapMarkers != null) {
            if (markers == null) {
                markers = new ArrayList<>();
            }
            // A redraw replaces the markers drawn before (the Parse path draws twice).
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            for (Map.Entry<MapHandlers.POI, MarkerOptions> pOI : pOIs.entrySet()) {
                mapMarkers.put(pOI.getValue().getPosition(), pOI.getKey());
                // HashMap iteration order is unspecified, so the order in which markers are added
                // is not fixed.
                markers.add(map.addMarker(pOI.getValue()));
            }
            final MapHandlers.APSMapInfoWindowAdapter infoWindowAdapter = MapHandlers.getAPSMapInfoWindowAdapter(
                    getActivity(), getHelper(), mapMarkers, myLocation
            );
            map.setInfoWindowAdapter(infoWindowAdapter);
            map.setOnInfoWindowClickListener(onInfoClick);
        }
    }

    /**
     * Returns null unless target is a JSON object whose type is exactly "module". In that case
     * value must hold the mod_type, name and id strings; a missing key throws JSONException back
     * to the caller.
     */
    private MapHandlers.TargetValue getTargetValue(JSONObject currentLocation) throws JSONException {
        MapHandlers.TargetValue targetValue=null;
        Target target = new Target();
        boolean isTarget = false;
        if (currentLocation.has("target") && currentLocation.get("target") instanceof JSONObject && currentLocation.getJSONObject("target").has("type")
                && currentLocation.getJSONObject("target").getString("type").equals("module")) {
            isTarget = true;
        }
        if (isTarget) {
            final JSONObject jsTarget = currentLocation.getJSONObject("target");
            target.setType(jsTarget.getString("type"));

            if (jsTarget.length() > 0 && target.getType().equalsIgnoreCase("module")) {
                JSONObject jsTargetValue = jsTarget.getJSONObject("value");
                targetValue = MapHandlers.instantiateTargetValue(
                        (String) jsTargetValue.get("mod_type"),
                        (String) jsTargetValue.get("name"),
                        (String) jsTargetValue.get("id")
                );
            }
        }
        return targetValue;
    }

    /**
     * The Parse form of the same lookup. Here the type is compared ignoring case, and a null or
     * type-less target gives null.
     */
    private MapHandlers.TargetValue getTargetValue(ParseObject parseObject) {
        MapHandlers.TargetValue targetValue=null;
        Target target = new Target();
        HashMap<String, ?> hashMapTarget = (HashMap<String, ?>) parseObject.getMap("target");
        if (hashMapTarget != null && hashMapTarget.containsKey("type")) {
            target.setType((String) hashMapTarget.get("type"));

            if (hashMapTarget.size() > 0 && target.getType().equalsIgnoreCase("module")) {
                HashMap<String, ?> hashMapTargetValue = (HashMap<String, ?>) hashMapTarget.get("value");
                targetValue = MapHandlers.instantiateTargetValue(
                        (String) hashMapTargetValue.get("mod_type"),
                        (String) hashMapTargetValue.get("name"),
                        (String) hashMapTargetValue.get("id")
                );
            }
        }
        return targetValue;
    }

    /**
     * Holds only the target type while getTargetValue reads it.
     */
    private class Target{
        String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1919 comes back from the location settings screen. After a 4 s wait, if the
        // fragment is no longer added or location services are still off, the map goes on without
        // a location and the spinner is hidden.
        if (requestCode == 1919 ) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || !Util.isLocationEnabled(getActivity())) {
                        mapState.setState(true, NO_LOCATION);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, 4000);

        }
    }
}
