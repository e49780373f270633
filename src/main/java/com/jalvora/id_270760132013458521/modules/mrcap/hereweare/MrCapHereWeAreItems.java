package com.jalvora.id_270760132013458521.modules.mrcap.hereweare;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place in the "here we are" list: its title, its position, and once a location fix is known,
 * its distance from the user as formatted by Util.getDistanceFormatted.
 */
public class MrCapHereWeAreItems implements Comparable<MrCapHereWeAreItems> {

    private String title;
    private LatLng pos;
    private String distance;

    public MrCapHereWeAreItems(String title, LatLng pos) {
        this.title = title;
        this.pos = pos;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPos() {
        return pos;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Nearest first. All distances of one list are formatted in the same unit (km or mi), so they
     * compare by their number; "< 0.1 km" counts as 0.1. Items without a distance come last.
     */
    @Override
    public int compareTo(MrCapHereWeAreItems other) {
        return Float.compare(distanceValue(distance), distanceValue(other.getDistance()));
    }

    private static float distanceValue(String distance) {
        if (distance == null) {
            return Float.MAX_VALUE;
        }
        String number = distance.replace(',', '.').replaceAll("[^0-9.]", "");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return Float.MAX_VALUE;
        }
    }
}
