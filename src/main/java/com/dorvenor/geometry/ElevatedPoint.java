/*
 * Pairs a map coordinate with an elevation; the constructor wraps latitude and longitude in a
 * LatLng, and neither value changes afterwards.
 */
package com.dorvenor.geometry;

import com.google.android.gms.maps.model.LatLng;

public class ElevatedPoint {
    private LatLng location;
    private float elevation;

    public ElevatedPoint(double lat, double lng, float elevation) {
        this.location = new LatLng(lat, lng);
        this.elevation = elevation;
    }

    public LatLng getLocation() {
        return location;
    }

    public float getElevation() {
        return elevation;
    }
}
