package com.dorvenor.app;

import android.location.Location;

/**
 * A named place with its own location and the distance from the last updateDistance call.
 */
public class NearbyPlace {
    private String name;
    private Location location = new Location("Location");

    // Distance in kilometres to a reference point
    private float distanceKm;

    public float getDistanceKm() {
        return distanceKm;
    }

    // Updates the distance from the place's location to a reference point
    public void updateDistance(Location refLocation) {
        distanceKm = location.distanceTo(refLocation)/1000;
    }

    public void setLatitude(Double lat) {
        location.setLatitude(lat);
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getDistanceMiles() {
        // Uses 1.609 km per mile, e.g. 8.045 km gives 5.0 mi. Both distances are 0 until
        // updateDistance runs.
        return (float)(distanceKm/1.609);
    }

    public void setLongitude(Double lng) {
        location.setLongitude(lng);
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
