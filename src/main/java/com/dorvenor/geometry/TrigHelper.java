/*
 * Static helpers for great-circle geometry: haversine turns two points into a haversine value, and
 * inverseHaversine turns that value back into the central angle, which a caller multiplies by a
 * radius to get a distance.
 */
package com.dorvenor.geometry;

/**
 * Haversine formulas on the unit sphere. All angles are in radians.
 */
public class TrigHelper {

    /**
     * Haversine of the central angle between two points, from their latitudes and the difference
     * of their longitudes: hav(lat1 - lat2) + cos(lat1) * cos(lat2) * hav(dLon).
     */
    public static double haversine(double lat1, double lat2, double dLon) {
        return hav(lat1 - lat2) + Math.cos(lat1) * Math.cos(lat2) * hav(dLon);
    }

    /**
     * The central angle whose haversine is h: 2 * asin(sqrt(h)).
     */
    public static double inverseHaversine(double h) {
        // An h of 1, for opposite points, gives pi.
        return 2 * Math.asin(Math.sqrt(h));
    }

    private static double hav(double angle) {
        double sin = Math.sin(angle / 2);
        return sin * sin;
    }
}
