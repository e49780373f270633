/*
 * Shows a list of places from the module's JSON both as a tappable list and as markers on a Google
 * map, with two buttons that toggle which of the two views is visible. onRedrawView parses the
 * places into marker options, list rows and a position-to-module table. Tapping a row or a
 * marker's info window looks up that table, starts a download if the target module's file is
 * missing, and switches to the module. The GoogleApiClient is connected in onResume and
 * disconnected in onPause; once connected with the fine-location permission it asks for updates,
 * and the first fix adds distances to the rows and re-sorts them. MapState gathers three readiness
 * signals (map loaded, data parsed, map tab opened once) and draws the markers and fits the camera
 * when the last of them arrives.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.hereweare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ScreenSize;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.application.util.locationhandling.LocationCheck;
import com.jalvora.id_270760132013458521.font.FontAwesomeTextView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMrCapHereWeAre extends MainFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback{

    /** map state keys **/
    private static final int STATE_MAP = 9891;
    /**
     * Keys that MapState.setState takes to pick which readiness flag to set or clear; only their
     * distinctness matters, as they are matched by switch and never stored.
     */
    private static final int STATE_LOCATION = 9892;
    private static final int STATE_NO_LOCATION = 9893;
    private static final int STATE_DATA = 9894;
    private static final int STATE_SWITCHED = 9895;

    /**
     * Action string of the system location-source settings screen, opened from the dialog in
     * checkLocationSetup when location services are off.
     */
    private static final String GPS_INTENT = "android.settings.LOCATION_SOURCE_SETTINGS";
    /**
     * Request code for that settings screen; it is started through the host activity, so any
     * result is delivered to the activity's onActivityResult.
     */
    private static final int GPS_INTENT_CODE = 1919;
    /**
     * Matched in onRequestPermissionsResult to recognise the fine-location request made from
     * MapState.
     */
    private static final int GPS_PERMISSION_CODE = 254;

    /**
     * Design colors and menu settings, refreshed from getLayoutHelper in onCreateView and
     * onRedrawView; the button, toast and list code reads it, so it must be set before those run.
     */
    private JsonHelper.DesignHelper designHelper;
    ListView lv;
    FontAwesomeTextView buttonList;
    FontAwesomeTextView buttonMap;
    /**
     * Static, so it outlives one fragment instance; it holds the markers currently on the map so
     * that addMarkersToMap can remove them before drawing new ones.
     */
    static ArrayList<Marker> markers;
    /**
     * Null until onMapReady; code that touches the camera or markers checks it or runs only after
     * MapState has seen STATE_MAP.
     */
    private GoogleMap map;
    private MapView mapView;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Static and built once per process by enableLocationRequests, so every instance shares the
     * same interval and priority.
     */
    private static LocationRequest REQUEST;

    /**
     * Rebuilt on each parse; each POI maps to a MarkerOptions whose position is the POI's first
     * point and whose title is its title.
     */
    private static HashMap<MapHandlers.POI, MarkerOptions> pOIs;

    /**
     * Set from the last known fix or the first update; while it is null the rows have no distance
     * and the camera fit leaves the user out.
     */
    private Location myLocation;                // current location

    /**
     * Marker position to POI, read by the info window adapter and by fitMapBetweenPoints. setupMap
     * replaces it with an empty map and addMarkersToMap fills it, so before setupMap runs it may
     * be null and addMarkersToMap then draws nothing.
     */
    private static HashMap<LatLng, MapHandlers.POI> mapMarkers;

    /** Initialize all Modules **/
    final ModulesList modulesList = new ModulesList();

    /** data objects for switching to new module **/
    HashMap<LatLng, ModuleSwitch> modMap;

    /**
     * Kept between onCreateView calls, so the map, list, buttons and client are built only the
     * first time and later calls reuse the same views.
     */
    View rootView;

    /**
     * Created together with the views in onCreateView; the listeners and callbacks below,
     * including onConnected, assume it exists.
     */
    private MapState mapState;
    /**
     * Kept so onPause can dismiss the location-services dialog while it is showing.
     */
    private AlertDialog requestGPSDialog;

    /**
     * Shared by both toggle buttons; it branches on the clicked view's id to show either the list
     * or the map.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int clickedId = view.getId();
            // The chosen button takes its drawable's selected (button_background) shape.
            buttonList.setSelected(clickedId == R.id.mrcap_rb_near);
            buttonMap.setSelected(clickedId == R.id.mrcap_rb_map);

            // Color.parseColor throws IllegalArgumentException for a string it can't parse, so the
            // design colors must be valid color strings.
            int selected = Color.parseColor(designHelper.getContent().getColors().getButton_text());
            int other = Color.parseColor(designHelper.getContent().getColors().getLink());

            switch (clickedId){
                case R.id.mrcap_rb_near:
                    buttonList.setTextColor(selected);
                    buttonMap.setTextColor(other);
                    mapView.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    break;
                case R.id.mrcap_rb_map:
                    buttonMap.setTextColor(selected);
                    buttonList.setTextColor(other);
                    lv.setVisibility(View.GONE);
                    mapView.setVisibility(View.VISIBLE);
                    // Opening the map tab is one of the three conditions MapState waits on; only
                    // the first switch counts, later ones return early inside setState.
                    mapState.setState(true, STATE_SWITCHED);
                    break;
            }
        }
    };

    /**
     * A row tap opens the module linked to that place, if it has one.
     */
    AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            MrCapHereWeAreItems item = (MrCapHereWeAreItems) adapterView.getAdapter().getItem(position);
            LatLng latLng = item.getPos();

            // The lookup uses LatLng equality on the row's position, which is the place's first
            // point; rows of places without a module target find nothing and the tap is ignored.
            ModuleSwitch ms = modMap.get(latLng);
            if(ms!=null){

                /** download module, if it isn`t available on device **/
                if(!Util.getFile(getActivity(), getAppId(), ms.getId()).exists()) {
                    // The module's id and class name go to the download as one-element arrays; the
                    // switch below follows right away, as this method does not wait for the
                    // download.
                    startModuleDownload(new String[]{ms.getId()}, new String[]{modulesList.getModuleForKey(ms.getType()).getClassName()});
                }

                switchFragmentInContainer(ms.getId(), ms.getType());
            }
        }
    };

    /**
     * Same flow as a row tap, but keyed by the marker's position, which addMarkersToMap took from
     * the MarkerOptions built with the place's first point.
     */
    GoogleMap.OnInfoWindowClickListener onInfoClick = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            if(modMap.get(marker.getPosition()) != null){
                ModuleSwitch ms = modMap.get(marker.getPosition());

                /** download module, if it isn`t available on device **/
                if(!Util.getFile(getActivity(), getAppId(), ms.getId()).exists()){
                    startModuleDownload(new String[]{ms.getId()}, new String[]{modulesList.getModuleForKey(ms.getType()).getClassName()});
                }

                switchFragmentInContainer(ms.getId(), ms.getType());
            }
        }
    };

    /**
     * Takes no arguments; all state is built in onCreateView and onRedrawView.
     */
    public MMrCapHereWeAre() {
        // Empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // load desing parameter
        designHelper = getLayoutHelper();

        // First call only: everything in this branch builds state that later calls reuse through
        // rootView.
        if(rootView == null) {
            // Reset because the list is static and could still hold markers of an earlier
            // instance's map.
            markers = new ArrayList<Marker>();

            // Built here but connected in onResume; this fragment is registered for both
            // connection callbacks.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            rootView = inflater.inflate(R.layout.mrcap_hereweare, container,
                    false);
            // load Map
            mapView = (MapView) rootView.findViewById(R.id.mrcap_hereweare_mapview);
            // onMapReady arrives later and stores the map; until then map stays null.
            mapView.getMapAsync(this);
            // MapView must receive the fragment's lifecycle calls; onCreate forwards the saved
            // state here, and the overrides below forward resume, pause, destroy, low memory and
            // save.
            mapView.onCreate(savedInstanceState);

            mapState = new MapState();

            // load list view refs
            lv = (ListView) rootView.findViewById(R.id.mrcap_hereweare_list);
            LinearLayout buttonContainer = (LinearLayout) rootView.findViewById(R.id.hereweare_button_container);
            buttonList = (FontAwesomeTextView) buttonContainer.findViewById(R.id.mrcap_rb_near);
            buttonMap = (FontAwesomeTextView) buttonContainer.findViewById(R.id.mrcap_rb_map);

            // set listener
            lv.setOnItemClickListener(onListClick);
            buttonList.setOnClickListener(onButtonClick);
            buttonMap.setOnClickListener(onButtonClick);

            // Neither button is selected yet, so both start with their unpressed shapes until the
            // first click.
            updateButtons();

        } else {
            // if rootView already exits, detach from parent and return
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // A View can have only one parent and adding one that still has a parent throws
            // IllegalStateException, so the reused root is detached from its old container before
            // being returned.
            if (parent != null)
                parent.removeView(rootView);
        }
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mapView is null until onCreateView has built it, hence the check in each forwarding
        // method.
        if (mapView != null){
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if(mapView!=null) {
            mapView.onResume();
        }
        // paired with disconnect in onPause; onConnected starts the location updates
        mGoogleApiClient.connect();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Disconnecting also ends the updates requested in initiateLocationServices; onResume
        // reconnects and onConnected requests them again.
        mGoogleApiClient.disconnect();
        if (mapView != null) {
            mapView.onPause();
        }
        // Dismissed here so the dialog's window does not outlive the paused fragment.
        if (requestGPSDialog != null && requestGPSDialog.isShowing()) {
            requestGPSDialog.dismiss();
        }
        super.onPause();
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

    /**
     * This overload ignores its inputs; the module data arrives through the APSModuleClasses
     * overload below.
     */
    @Override
    public void onRedrawView(String modJsonPrefs, List<ParseObject> parseObject) {
        // nothing happens in here
    }

    /**
     * Entry point for module data: it recolors the root, parses the places, sets up location
     * handling and then marks the data as ready.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        designHelper = getLayoutHelper();
        rootView.setBackgroundColor(Color.parseColor(designHelper
                .getContent().getColors().getForeground()));

        // reset data state until the module data is processed
        mapState.setState(false, STATE_DATA);

        if (moduleData != null) {
            // initiate HereWeAreItems and Markerstuff
            modMap = new HashMap<>();
            try {
                // Only the classes object is read by the parser; its "content" array holds the
                // places.
                initializeHereWeAre(moduleData.getModuleData(), moduleData.getModuleClasses());

                // setup positioning
                checkLocationSetup();
                // Builds the shared LocationRequest before onConnected may need it.
                enableLocationRequests();
                // Reached only when parsing did not throw; on a JSONException the data flag stays
                // cleared, so this redraw cannot trigger the map setup. Because the flag was
                // cleared first, a second redraw after the map tab was opened turns it from false
                // to true again and re-runs setupMap with the new places.
                mapState.setState(true, STATE_DATA);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the custom no-position layout as a long toast, centred vertically.
     */
    private void noLocationToast(){
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.toast_no_position,(ViewGroup) getActivity().findViewById(R.id.toast_no_position_group));

        // check if tablet with sidebar in landscape mode
        int toastMovement = 0;
        // On a tablet in landscape with the slideright menu, the toast is shifted along x by half
        // the sidebar width; a 300 px sidebar, for instance, gives a 150 px offset. Elsewhere the
        // offset stays 0.
        if(getResources().getBoolean(R.bool.is_tablet) && getLayoutHelper().getMenu().getLayout().equals("slideright") &&
                getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            toastMovement = (int) (Units.getSideBarWidth(getActivity())/2.f);
        }

        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, toastMovement, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Asks the user to turn on location services when they are off; the dialog can't be dismissed
     * by back or outside taps, only by its two buttons.
     */
    private void checkLocationSetup() {
        if(!Util.isLocationEnabled(getActivity())){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.mdirection_no_gps))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent intent = new Intent(GPS_INTENT);
                            // The click can come after the fragment was detached, when getActivity
                            // returns null.
                            if (!isDetached() && getActivity() != null) {
                                getActivity().startActivityForResult(intent, GPS_INTENT_CODE);
                            }
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            if (!isDetached()) {
                                // Cancel records that the user declined: with noLocation set,
                                // onConnected skips location updates and setupMap leaves out the
                                // my-location layer.
                                mapState.setState(true, STATE_NO_LOCATION);
                                mapState.setState(false, STATE_LOCATION);
                                noLocationToast();
                            }
                        }
                    });
            requestGPSDialog = builder.create();
            requestGPSDialog.show();
        }else{
            // With location on, only the permission is checked here; the request itself is made by
            // MapState when the map is first set up.
            checkLocationPermission();
        }
    }

    /**
     * Returns a TargetValue only for a place whose "target" is an object with type "module", and
     * null otherwise. For example
     * {"target":{"type":"module","value":{"mod_type":"m","name":"n","id":"7"}}} yields one built
     * from mod_type m, name n and id 7, while a target of another type, or a target that is a
     * plain string, yields null. A missing "value" or key throws JSONException, and a non-string
     * value fails the String cast with ClassCastException.
     */
    private MapHandlers.TargetValue getTargetValue(JSONObject currentLocation) throws JSONException {
        boolean hasTarget = currentLocation.has("target") && currentLocation.get("target") instanceof JSONObject &&
                                currentLocation.getJSONObject("target").has("type") &&
                                    currentLocation.getJSONObject("target").getString("type").equals("module");
        MapHandlers.TargetValue targetValue = null;

        // Holds only the type string read from the target.
        Target target = new Target();

        if(hasTarget){
            JSONObject jsTarget = currentLocation.getJSONObject("target");
            target.setType(jsTarget.getString("type"));

            /** check for module target **/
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
     * Turns each entry of the classes' "content" array into a POI, a MarkerOptions, a list row
     * and, for module targets, a modMap entry, then hands the rows to the list. The map itself is
     * not touched here; markers are drawn later from pOIs by addMarkersToMap.
     */
    private void initializeHereWeAre(JSONObject module, JSONObject entryClass) throws JSONException {
        JSONArray locationObjects = entryClass.getJSONArray("content");
        pOIs = new HashMap<>();
        ArrayList<MrCapHereWeAreItems> listItems = new ArrayList<MrCapHereWeAreItems>();

        LatLng[] positions;
        MapHandlers.POI poi;
        String title;

        // loop through all
        for (int i = 0; i < locationObjects.length(); i++) {

            // Each entry needs "pos", "title" and "description"; a missing one throws
            // JSONException out of this method, which ends the loop before updateList, so the list
            // is not refreshed even though pOIs already holds the earlier entries.
            final JSONObject currentLocation = locationObjects.getJSONObject(i);

            // get positions
            JSONArray jsonArrayPos = currentLocation.getJSONArray("pos");
            // Points that fail to parse stay null in this array; only a null first point makes the
            // place be skipped.
            positions = new LatLng[jsonArrayPos.length()];
            for (int y = 0; y < jsonArrayPos.length(); y++) {
                try {
                    JSONObject pos = jsonArrayPos.getJSONObject(y);
                    positions[y] = new LatLng(pos.getDouble("lat"), pos.getDouble("lng"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // a place whose first position lacks lat or lng can be neither drawn nor listed
            if (positions.length > 0 && positions[0] == null) {
                continue;
            }

            // get title
            title = currentLocation.getString("title");

            // set POI stuff
            poi = MapHandlers.instantiatePOI(
                    positions, null, null, null, title, currentLocation.getString("description"), getTargetValue(currentLocation));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(poi.getTitle());
            // Each location needs at least one entry in "pos". An empty array throws
            // ArrayIndexOutOfBoundsException, which the JSONException handler in onRedrawView does
            // not catch.
            markerOptions.position(positions[0]);
            pOIs.put(poi, markerOptions);
            // The row and the marker both use the first point, so a row's position matches its
            // marker's and the modMap key.
            listItems.add(new MrCapHereWeAreItems(title, positions[0]));

            MapHandlers.TargetValue targetValue = getTargetValue(currentLocation);
            if(targetValue != null) {
                // modMap is rebuilt per redraw in onRedrawView and keyed by the POI's first point;
                // two places sharing that point leave only the later one's module in the table.
                modMap.put(poi.getPositions()[0], new ModuleSwitch(targetValue.getId(), targetValue.getModType()));
            }
        }

        // If a fix is already known the rows get distances and are sorted now; otherwise
        // showDistances does it when the first fix arrives.
        if(myLocation != null){
            listItems = calculateDistancesFromUser(listItems, myLocation);
        }

        updateList(listItems);

    }

    /**
     * Sets the two toggle backgrounds; setBackground exists from API 16, so older devices use the
     * deprecated setBackgroundDrawable.
     */
    private void updateButtons() {
        StateListDrawable stateListDrawableLeft = getLeftDrawable();
        StateListDrawable stateListDrawableRight = getRightDrawable();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            buttonList.setBackground(stateListDrawableLeft);
            buttonMap.setBackground(stateListDrawableRight);
        } else {
            buttonList.setBackgroundDrawable(stateListDrawableLeft);
            buttonMap.setBackgroundDrawable(stateListDrawableRight);
        }
    }

    private void updateList(ArrayList<MrCapHereWeAreItems> listItems){
        // create and attach array adapter
        if(lv.getAdapter() != null){
            // The old adapter is emptied before being replaced; callers pass a list built
            // separately from the old adapter's rows, so clearing does not empty the new rows.
            MrCapHereWeAreArrayAdapter adapter = (MrCapHereWeAreArrayAdapter) lv.getAdapter();
            adapter.clear();
        }
        MrCapHereWeAreArrayAdapter adapter = new MrCapHereWeAreArrayAdapter(getActivity(), listItems, designHelper.getContent());
        lv.setAdapter(adapter);
    }

    /**
     * Builds the map button's background: the selected and pressed states share one shape filled
     * with the button_background color, the default state uses the foreground color, and both get
     * a 1 dp stroke in the detail color.
     */
    private StateListDrawable getRightDrawable() {
        StateListDrawable states = new StateListDrawable();

        // load selector shape
        GradientDrawable gradientDrawableRightPressed = (GradientDrawable) getResources().getDrawable(
                R.drawable.mrcap_right_pressed);

        GradientDrawable gradientDrawableRightUnpressed = (GradientDrawable) getResources().getDrawable(
                R.drawable.mrcap_right_unpressed);

        // load colors
        gradientDrawableRightPressed.setColor(Color.parseColor(designHelper
                .getContent().getColors().getButton_background()));

        gradientDrawableRightUnpressed.setColor(Color
                .parseColor(designHelper.getContent().getColors()
                        .getForeground()));

        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableRightUnpressed
                .setStroke(
                        borderThickness,
                        Color.parseColor(designHelper.getContent().getColors()
                                .getDetail()));

        gradientDrawableRightPressed
                .setStroke(
                        borderThickness,
                        Color.parseColor(designHelper.getContent().getColors()
                                .getDetail()));

        // A StateListDrawable picks the first entry whose states match, so the catch-all empty
        // state must be added last or it would hide the other two.
        states.addState(new int[] { android.R.attr.state_selected },
                gradientDrawableRightPressed);
        states.addState(new int[] { android.R.attr.state_pressed },
                gradientDrawableRightPressed);
        states.addState(new int[] {}, gradientDrawableRightUnpressed);
        return states;
    }

    /**
     * Mirror of getRightDrawable for the list button, using the left-side shapes.
     */
    private StateListDrawable getLeftDrawable() {
        StateListDrawable states = new StateListDrawable();

        // load selector shape
        GradientDrawable gradientDrawableLeftPressed = (GradientDrawable) getResources()
                .getDrawable(R.drawable.mrcap_left_pressed);

        GradientDrawable gradientDrawableLeftUnpressed = (GradientDrawable) getResources()
                .getDrawable(R.drawable.mrcap_left_unpressed);

        // load colors
        gradientDrawableLeftPressed.setColor(Color
                .parseColor(designHelper.getContent().getColors()
                        .getButton_background()));

        gradientDrawableLeftUnpressed.setColor(Color
                .parseColor(designHelper.getContent().getColors()
                        .getForeground()));

        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableLeftUnpressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors()
                        .getDetail()));

        gradientDrawableLeftPressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors()
                        .getDetail()));

        states.addState(new int[] { android.R.attr.state_selected },
                gradientDrawableLeftPressed);
        states.addState(new int[] { android.R.attr.state_pressed },
                gradientDrawableLeftPressed);
        states.addState(new int[] {}, gradientDrawableLeftUnpressed);

        return states;
    }

    /**
     * Animates the camera to the user's position, zoomed, tilted 30 degrees and facing north, and
     * marks the location as ready.
     */
    private void zoomToMyLocation() {
        // Before the map is ready nothing happens here: onMapReady marks the location then.
        if (myLocation != null && map != null) {
            // case user/location found
            mapState.setState(true, STATE_LOCATION);

            float nMax = map.getMaxZoomLevel();
            float nMin = map.getMinZoomLevel();
            float oMin = 0;
            float oMax = 100;
            float oValue = 20;          // the original zoom factor

            float oRange = oMax - oMin;
            float nRange = nMax - nMin;
            // Maps a zoom of 20 on a 0 to 100 scale onto the map's own zoom range. With a minimum
            // of 2 and a maximum of 21, newValue is 20 * 19 / 100 + 2 = 5.8.
            float newValue = (oValue - oMin) * nRange / oRange + nMin;

            // build camera position object
            CameraPosition cp = new CameraPosition.Builder().target(
                    new LatLng(myLocation.getLatitude(), myLocation
                            .getLongitude())).zoom(newValue).tilt(30)
                    .bearing(0).build();

            // set camera height and angle
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    /**
     * Creates the shared request only when REQUEST is null, so calling it again, as
     * initiateLocationServices does after onRedrawView, changes nothing.
     */
    private void enableLocationRequests() {
        // build the location request once
        if(REQUEST == null) {
            // Balanced-power updates every 5000 ms; setFastestInterval sets the shortest gap at
            // which updates, including those caused by other requests, are passed on, here 16 ms.
            REQUEST = LocationRequest.create()
                    .setInterval(5000)         // 5 seconds
                    .setFastestInterval(16)    // 16ms = 60fps
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        }
    }

    /**
     * Runs only with the fine-location permission: it subscribes this fragment to updates, takes
     * the last known location at once, and if there is one fills in row distances before moving
     * the camera.
     */
    private void initiateLocationServices(){
        if(Util.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
            enableLocationRequests();

            // instant location
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            // May return null, for example when no fix has been recorded yet; then the rows keep
            // no distance and zoomToMyLocation does nothing.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (myLocation != null) {
                showDistances();
            }

            zoomToMyLocation();
        }
    }

    /**
     * The list is drawn with the module data, mostly before the first fix: once the fix is known
     * the listed places get their distances and are sorted nearest first.
     */
    private void showDistances() {
        ArrayList<MrCapHereWeAreItems> listItems = new ArrayList<MrCapHereWeAreItems>();
        // Copies the rows from the current adapter; with no adapter yet the copy is empty and
        // updateList installs an empty list.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            listItems.add((MrCapHereWeAreItems) lv.getAdapter().getItem(i));
        }
        // Both callers check that myLocation is non-null first, as calculateDistancesFromUser
        // calls distanceTo on it.
        updateList(calculateDistancesFromUser(listItems, myLocation));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // start location updates if location is allowed, otherwise mark location as handled
        if(!mapState.isNoLocation() && checkLocationPermission()) {
            initiateLocationServices();
        }else{
            // STATE_LOCATION is not among the three flags that trigger map setup, so this only
            // records the flag.
            mapState.setState(true, STATE_LOCATION);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Updates keep coming until onPause disconnects, but once myLocation is set, whether here or
     * from getLastLocation, later fixes do not change it.
     */
    @Override
    public void onLocationChanged(Location location) {
        // only take the first usable location
        if(LocationCheck.isBetterLocation(location, myLocation) && myLocation == null){
            myLocation = location;
            showDistances();
        }
    }

    /**
     * Clears mapReady, so setState for STATE_MAP must succeed again before MapState can set up the
     * map.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mapState.setState(false, STATE_MAP);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Draws nothing while pOIs or mapMarkers is still null; the full drawing happens in
        // setupMap.
        addMarkersToMap();
        if(myLocation!=null){
            mapState.setState(true, STATE_LOCATION);
        }
        // May be the last of the three conditions, in which case setState runs setupMap right
        // away.
        mapState.setState(true, STATE_MAP);
    }

    /**
     * Returning false lets the map run its default action of centering on the user.
     */
    @Override
    public boolean onMyLocationButtonClick() { return false; }

    /**
     * Sets a formatted distance on each row, measured from mPos, then sorts the list in place with
     * the rows' own ordering and returns that same list.
     */
    private ArrayList<MrCapHereWeAreItems> calculateDistancesFromUser(ArrayList<MrCapHereWeAreItems> list, Location mPos) {
        // find the relevant distance
        for (int i = 0; i < list.size(); i++) {

            // The provider name is only a label; distanceTo uses the latitude and longitude.
            Location locationTo = new Location("custom");
            locationTo.setLatitude(list.get(i).getPos().latitude);
            locationTo.setLongitude(list.get(i).getPos().longitude);

            // calculate distance
            float distanceMeters = mPos.distanceTo(locationTo);
            String distance = Util.getDistanceFormatted(distanceMeters);

            list.get(i).setDistance(distance);
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Id and type of the module a place links to, as needed for the download and for
     * switchFragmentInContainer.
     */
    private class ModuleSwitch {
        private String id;
        private String type;

        private ModuleSwitch(String id, String type){
            this.id = id;
            this.type = type;

        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }

    private class Target{
        String type;

        public Target(){

        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Tracks one-way readiness flags. Setting a flag that is already set returns early, so a
     * repeated event never re-runs setup; setting a new flag while map, data and tab switch are
     * all true triggers the permission request and setupMap(true).
     */
    private class MapState {
        /**
         * Has no clearing case in setState, so once the map tab has been opened it stays counted
         * for this fragment.
         */
        private boolean didSwitchToMapOnce;
        private boolean shouldHandleFailure;
        private boolean mapReady;
        private boolean locationReady;
        private boolean noLocation;
        private boolean parseReady;

        public MapState(){
            this.didSwitchToMapOnce = false;
            this.shouldHandleFailure = false;
            this.mapReady = false;
            this.locationReady = false;
            this.noLocation = false;
            this.parseReady = false;
        }

        /**
         * Example: the map loads, the data is parsed, then the user opens the map tab; that third
         * call finds all three flags true and sets up the map. Opening the tab again returns
         * early. A later redraw clears parseReady and sets it again, which is a new transition and
         * sets the map up anew with the fresh places.
         */
        public void setState(boolean success, int which) {
            if (success) {
                switch (which) {
                    case STATE_MAP:
                        if (!mapReady) {
                            mapReady = true;
                        } else {
                            return;
                        }
                        break;
                    case STATE_LOCATION:
                        if(!locationReady) {
                            locationReady = true;
                        } else {
                            return;
                        }
                        break;
                    case STATE_NO_LOCATION:
                        if (!noLocation) {
                            noLocation = true;
                        } else {
                            return;
                        }
                        break;
                    case STATE_DATA:
                        if (!parseReady) {
                            parseReady = true;
                        } else {
                            return;
                        }
                        break;
                    case STATE_SWITCHED:
                        if (!didSwitchToMapOnce) {
                            didSwitchToMapOnce = true;
                        } else {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // set up the map once map, data and map tab are all ready
                if (mapReady && parseReady && didSwitchToMapOnce) {
                    // The permission dialog is asynchronous and setupMap runs at once, so the
                    // first setup may lack the my-location layer; the permission result only sets
                    // STATE_LOCATION, which does not trigger another setup.
                    if(!noLocation && !checkLocationPermission()){
                        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, GPS_PERMISSION_CODE);
                    }
                    setupMap(true);
                }
            } else {
                switch (which) {
                    case STATE_MAP:
                        mapReady = false;
                        break;
                    case STATE_LOCATION:
                        locationReady = false;
                        break;
                    case STATE_NO_LOCATION:
                        noLocation = false;
                        break;
                    case STATE_DATA:
                        parseReady = false;
                        break;
                    default:
                        break;
                }
            }
        }

        public boolean isNoLocation() {
            return noLocation;
        }
    }

    /**
     * Moves the camera so every marker, and the user if known, fits in the visible area.
     */
    private void fitMapBetweenPoints(){
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // this flag guards the camera call.
        boolean didIncludePoint = false;
        for (Map.Entry<LatLng, MapHandlers.POI> hm : mapMarkers.entrySet()) {
            latLngBoundsBuilder.include(hm.getKey());
            didIncludePoint = true;
        }
        if(myLocation != null){
            latLngBoundsBuilder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            didIncludePoint = true;
        }

        if(getActivity() != null && didIncludePoint) {
            final ScreenSize sSize = Units.getScreenSize(getActivity());
            final int mapWidth = sSize.getX();

            /**
             * fit camera between points in Map, 25% of the screen height is kept for the navbar,
             * with a padding of 50
             */
            final int navHeight = (int) (sSize.getY() * 0.25f);
            // The bounds are fitted into the full screen width and 75% of the screen height: on a
            // 1080 x 1920 screen navHeight is 480 and the area is 1080 x 1440, with 50 dp of
            // padding. Passing an explicit size lets newLatLngBounds work even before the map view
            // has been laid out.
            final int mapHeight = sSize.getY() - navHeight;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), mapWidth, mapHeight, Units.dpToPx(getActivity(), 50)));
        }
    }

    /**
     * Removes the markers drawn before, then adds one marker per POI and records its position in
     * mapMarkers, so the info window adapter and the camera fit see the same set.
     */
    private void addMarkersToMap() {
        if(pOIs != null && mapMarkers != null) {
            // prepare stuff
            if(markers == null) {
                markers = new ArrayList<>();
            }
            // A redraw replaces the markers drawn before.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();

            // loop through all POIs to add markers
            for (Map.Entry<MapHandlers.POI, MarkerOptions> pOI : pOIs.entrySet()) {
                mapMarkers.put(pOI.getValue().getPosition(), pOI.getKey());
                markers.add(map.addMarker(pOI.getValue()));
            }

            // set custom info window
            MapHandlers.APSMapInfoWindowAdapter infoWindowAdapter = MapHandlers.getAPSMapInfoWindowAdapter(getActivity(), getHelper(), mapMarkers, myLocation);

            // implement handlers for overlays
            map.setInfoWindowAdapter(infoWindowAdapter);
            // The info window adapter was given myLocation as it was at this call; a later fix
            // reaches it only when this method runs again.
            map.setOnInfoWindowClickListener(onInfoClick);
        }
    }

    /**
     * Handles only the fine-location request from MapState: with permission and location services
     * on, the location counts as ready; otherwise a toast is shown and noLocation is set, so later
     * setups skip the my-location layer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == GPS_PERMISSION_CODE){
            if(checkLocationPermission() && Util.isLocationEnabled(getActivity())) {
                mapState.setState(true, STATE_LOCATION);
            } else {
                noLocationToast();
                mapState.setState(false, STATE_LOCATION);
                mapState.setState(true, STATE_NO_LOCATION);
            }
        }
    }

    /**
     * Turns on the my-location layer only when the map exists, the user did not decline and the
     * permission is held, as setMyLocationEnabled requires it. With setupNew it also redraws all
     * markers into a fresh mapMarkers and fits the camera.
     */
    private void setupMap(boolean setupNew){
        if (map != null && mapState != null && !mapState.isNoLocation() && checkLocationPermission()) {
            map.setOnMyLocationButtonClickListener(this);
            // Refreshes myLocation, which may come back null, before the camera fit below uses it.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }
        if (setupNew) {
            // make fresh markers array
            mapMarkers = new HashMap<>();
            addMarkersToMap();
            fitMapBetweenPoints();
        }
    }

    /**
     * Checks fine location only; every location step in this class depends on this one permission.
     */
    private boolean checkLocationPermission(){
        return Util.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
