// Stand-in for Google Play services maps (it only calls into the Play services app, which
// Robolectric has not): makes the camera moves for GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves to a position, to a point (keeping or setting the zoom), or to fit a box.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Fits the box into the map's size less padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, map.getWidth(), map.getHeight(), padding);
            }
        };
    }

    /**
     * Fits the box into an area of width x height pixels less padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    /**
     * The camera looks at the middle of the box, with the largest zoom at which the whole box
     * fits the area, upright and facing north. For example, a box 1/1000 of the world wide in a
     * 1024 px wide area without padding, at 1 px a dp, gives a zoom of log2(1024 * 1000 / 256),
     * about 11.97.
     */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = GoogleMap.worldX(bounds.southwest.longitude);
        double east = GoogleMap.worldX(bounds.northeast.longitude);
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        double tile = GoogleMap.TILE_DP * map.getDensity();
        double areaWidth = Math.max(1, width - 2 * padding);
        double areaHeight = Math.max(1, height - 2 * padding);
        double zoom = map.getMaxZoomLevel();
        if (east > west) {
            zoom = Math.min(zoom, log2(areaWidth / ((east - west) * tile)));
        }
        if (south > north) {
            zoom = Math.min(zoom, log2(areaHeight / ((south - north) * tile)));
        }
        LatLng center = new LatLng(GoogleMap.latitudeOf((north + south) / 2), GoogleMap.longitudeOf((west + east) / 2));
        return new CameraPosition(center, (float) zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
