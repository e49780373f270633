package com.jalvora.id_270760132013458521.modules.modulehelpers;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Shared map pieces of the map modules (MLocations, MMrCapHereWeAre): the point of interest read
 * from a location entry, the module a point links to, and the info window shown for a marker.
 */
public class MapHandlers {

    public static POI instantiatePOI(LatLng[] positions, JSONArray images, String image, String markerType, String title, String description, TargetValue targetValue) {
        return new POI(positions, images, image, markerType, title, description, targetValue);
    }

    public static TargetValue instantiateTargetValue(String modType, String name, String id) {
        return new TargetValue(modType, name, id);
    }

    /**
     * mapMarkers maps a marker's position to its POI; it is read when a window is shown, so
     * markers added after this call are found too. myLocation may be null.
     */
    public static APSMapInfoWindowAdapter getAPSMapInfoWindowAdapter(Context context, JsonHelper helper, HashMap<LatLng, POI> mapMarkers, Location myLocation) {
        return new APSMapInfoWindowAdapter(context, helper, mapMarkers, myLocation);
    }

    /**
     * A location entry: its points ("pos"; a "marker" entry is drawn at the first one), images,
     * marker type, title, description and the module it links to (null when it links nowhere).
     */
    public static class POI {
        private LatLng[] positions;
        private JSONArray images;
        private String image;
        private String markerType;
        private String title;
        private String description;
        private TargetValue targetValue;

        private POI(LatLng[] positions, JSONArray images, String image, String markerType, String title, String description, TargetValue targetValue) {
            this.positions = positions;
            this.images = images;
            this.image = image;
            this.markerType = markerType;
            this.title = title;
            this.description = description;
            this.targetValue = targetValue;
        }

        public LatLng[] getPositions() {
            return positions;
        }

        public String getMarkerType() {
            return markerType;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public TargetValue getTargetValue() {
            return targetValue;
        }
    }

    /**
     * The module a point links to: its type key in ModulesList, its name and its id.
     */
    public static class TargetValue {
        private String modType;
        private String name;
        private String id;

        private TargetValue(String modType, String name, String id) {
            this.modType = modType;
            this.name = name;
            this.id = id;
        }

        public String getModType() {
            return modType;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Info window content for a marker, in the design's colours and fonts: the POI's title, its
     * description, its distance from the user when a fix is known, and, for a POI that links to a
     * module, that module's name in the link colour (a tap on the window opens it; the modules set
     * the click listener). The map draws its default frame around this content.
     */
    public static class APSMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private Context context;
        private JsonHelper helper;
        private HashMap<LatLng, POI> mapMarkers;
        private Location myLocation;

        private APSMapInfoWindowAdapter(Context context, JsonHelper helper, HashMap<LatLng, POI> mapMarkers, Location myLocation) {
            this.context = context;
            this.helper = helper;
            this.mapMarkers = mapMarkers;
            this.myLocation = myLocation;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // null keeps the map's default window frame; the content comes from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            JsonHelper.Content content = helper.getDesign().getContent();
            POI poi = mapMarkers != null ? mapMarkers.get(marker.getPosition()) : null;

            LinearLayout llContent = new LinearLayout(context);
            llContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llContent.setOrientation(LinearLayout.VERTICAL);
            int padding = Units.dpToPx(context, 8);
            llContent.setPadding(padding, padding, padding, padding);
            llContent.setBackgroundColor(Color.parseColor(content.getColors().getForeground()));

            String title = poi != null ? poi.getTitle() : marker.getTitle();
            llContent.addView(getTextView(title, content.getFonts().getTitle(), content.getColors().getTitle()));

            if (poi != null && poi.getDescription() != null && !poi.getDescription().isEmpty()) {
                llContent.addView(getTextView(poi.getDescription(), content.getFonts().getText(), content.getColors().getText()));
            }
            if (myLocation != null && marker.getPosition() != null) {
                Location locationTo = new Location("custom");
                locationTo.setLatitude(marker.getPosition().latitude);
                locationTo.setLongitude(marker.getPosition().longitude);
                String distance = Util.getDistanceFormatted(myLocation.distanceTo(locationTo));
                llContent.addView(getTextView(distance, content.getFonts().getDetail(), content.getColors().getDetail()));
            }
            if (poi != null && poi.getTargetValue() != null) {
                llContent.addView(getTextView(poi.getTargetValue().getName(), content.getFonts().getText(), content.getColors().getLink()));
            }
            return llContent;
        }

        private CustomTextView getTextView(String text, JsonHelper.Font font, String color) {
            CustomTextView textView = new CustomTextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(text);
            textView.setFontStyle(font.getName());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
            textView.setTextColor(Color.parseColor(color));
            return textView;
        }
    }
}
