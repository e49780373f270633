// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): the map of a MapView. It keeps its markers and camera, draws the markers
// plainly on its MapView and shows their info windows there.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat map: a plain background with each marker as a red dot and its title, placed by a
 * Mercator projection around the camera target (the world is 256 dp wide at zoom 0 and twice as
 * wide at each zoom level up). Tilt and bearing are kept but not drawn; camera animations jump
 * straight to their end.
 *
 * The host (the start command or a test) finds the map with MapView.getMap() and acts as the
 * user with performMarkerClick and performInfoWindowClick; getMarkers lists what is on the map.
 */
public class GoogleMap {

    /**
     * Told when the my-location button is pressed; the stand-in map draws no such button.
     */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /**
     * Told when the info window of a marker is clicked.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Told when a marker is clicked. Returning true stops the map's own reaction (moving the
     * camera to the marker and showing its info window).
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Makes the view of an info window: getInfoWindow gives the whole window; when it returns
     * null, getInfoContents gives what goes in the map's own white frame; when that is null too,
     * the map shows the marker's title and snippet.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    static final float TILE_DP = 256f;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final float MARKER_RADIUS_DP = 8f;
    private static final float TAP_RADIUS_DP = 24f;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        markerPaint.setColor(Color.rgb(0xD9, 0x30, 0x25));
        locationPaint.setColor(Color.rgb(0x1A, 0x73, 0xE8));
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * getDensity());
        titlePaint.setColor(Color.rgb(0x20, 0x21, 0x24));
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                mapView.getResources().getDisplayMetrics()));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    /**
     * Removes every marker and the info window.
     */
    public void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        mapView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        mapView.invalidate();
        mapView.requestLayout();
    }

    /**
     * Same as moveCamera: the camera is at its end position at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * When enabled, the last fix of LocationServices.FusedLocationApi is drawn as a blue dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * The user clicks the marker: the marker click listener is told and, unless it returns true,
     * the camera moves to the marker and its info window shows.
     */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        if (marker.getPosition() != null) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        showInfoWindow(marker);
    }

    /**
     * The user clicks the info window of the marker: the info window click listener is told.
     */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * For Marker.remove.
     */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
        mapView.invalidate();
    }

    /**
     * For Marker.showInfoWindow: shows the marker's info window above it, in place of any other.
     * A marker without a position, or without anything to show, gets none.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(infoWindowMarker);
        if (marker.getPosition() == null || !markers.contains(marker)) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() != null) {
                contents = defaultContents(marker);
            }
            if (contents == null) {
                return;
            }
            window = framed(contents);
        }
        InfoWindowFrame frame = new InfoWindowFrame(mapView.getContext());
        detach(window);
        frame.addView(window);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performInfoWindowClick(marker);
            }
        });
        infoWindowMarker = marker;
        infoWindow = frame;
        mapView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * For Marker.hideInfoWindow.
     */
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            mapView.removeView(infoWindow);
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    /**
     * For Marker.isInfoWindowShown.
     */
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    float getDensity() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /**
     * The MapView's width, or the screen's while the view is not laid out yet.
     */
    int getWidth() {
        int width = mapView.getWidth();
        return width > 0 ? width : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The MapView's height, or the screen's while the view is not laid out yet.
     */
    int getHeight() {
        int height = mapView.getHeight();
        return height > 0 ? height : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Mercator x of a longitude, from 0 (180 degrees west) to 1 (180 degrees east).
     */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Mercator y of a latitude: 0.5 at the equator, growing towards the south.
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    /**
     * Where the point is on the MapView, in pixels.
     */
    PointF toScreen(LatLng point) {
        double scale = TILE_DP * getDensity() * Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        float x = (float) (getWidth() / 2.0 + (worldX(point.longitude) - worldX(target.longitude)) * scale);
        float y = (float) (getHeight() / 2.0 + (worldY(point.latitude) - worldY(target.latitude)) * scale);
        return new PointF(x, y);
    }

    /**
     * Draws the background, the my-location dot and the markers with their titles.
     */
    void draw(Canvas canvas) {
        float density = getDensity();
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDA));
        Location location = LocationServices.FusedLocationApi.getLastLocation(null);
        if (myLocationEnabled && location != null) {
            PointF p = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
            canvas.drawCircle(p.x, p.y, 7 * density, locationPaint);
            canvas.drawCircle(p.x, p.y, 7 * density, outlinePaint);
        }
        for (Marker marker : markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            PointF p = toScreen(marker.getPosition());
            canvas.drawCircle(p.x, p.y, MARKER_RADIUS_DP * density, markerPaint);
            canvas.drawCircle(p.x, p.y, MARKER_RADIUS_DP * density, outlinePaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), p.x + (MARKER_RADIUS_DP + 4) * density, p.y + 4 * density, titlePaint);
            }
        }
    }

    /**
     * Places the info window centred above its marker; called by MapView after its layout.
     */
    void layoutInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        PointF p = toScreen(infoWindowMarker.getPosition());
        int width = infoWindow.getMeasuredWidth();
        int height = infoWindow.getMeasuredHeight();
        int left = (int) (p.x - width / 2f);
        int top = (int) (p.y - MARKER_RADIUS_DP * getDensity() - height);
        infoWindow.layout(left, top, left + width, top + height);
    }

    /**
     * A tap on the map at x, y: clicks the nearest marker within reach, or else hides the info
     * window.
     */
    void onTap(float x, float y) {
        Marker nearest = null;
        double nearestDistance = TAP_RADIUS_DP * getDensity();
        for (Marker marker : markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            PointF p = toScreen(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null) {
            performMarkerClick(nearest);
        } else {
            hideInfoWindow(infoWindowMarker);
        }
    }

    private View defaultContents(Marker marker) {
        TextView text = new TextView(mapView.getContext());
        text.setTextColor(Color.rgb(0x20, 0x21, 0x24));
        text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
        return text;
    }

    /**
     * The map's own white frame around info window contents.
     */
    private View framed(View contents) {
        int padding = (int) (8 * getDensity());
        FrameLayout frame = new FrameLayout(mapView.getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke((int) getDensity(), Color.GRAY);
        background.setCornerRadius(4 * getDensity());
        frame.setBackground(background);
        frame.setPadding(padding, padding, padding, padding);
        detach(contents);
        frame.addView(contents);
        return frame;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Holds an info window and takes every touch on it, so a tap anywhere on the window is a
     * click of the whole window, as on the real map.
     */
    private static class InfoWindowFrame extends FrameLayout {
        InfoWindowFrame(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }
}
