package com.dorvenor.geometry;

import com.google.android.gms.maps.model.LatLng;

public class GeoDistance {
    /**
     * Distances scale linearly with this radius.
     */
    private static double EARTH_RADIUS_METERS = 6.371009E06; //Mean earth radius

    private static double haversineAngle(double lat1, double lon1, double lat2, double lon2) {
        // The longitude difference is passed in; only the angle between the points matters.
        double d = TrigHelper.haversine(lat1, lat2, lon1 - lon2);
        return TrigHelper.inverseHaversine(d);
    }

    static double centralAngle(LatLng pt1, LatLng pt2) {
        double lat1 = Math.toRadians(pt1.latitude);
        double long1 = Math.toRadians(pt1.longitude);
        double lat2 = Math.toRadians(pt2.latitude);
        double long2 = Math.toRadians(pt2.longitude);

        return haversineAngle(lat1, long1, lat2, long2);
    }

    /**
     * Get distance as measured along route between two coordinates
     * @param p1 First coordinate
     * @param p2 Second coordinate
     * @return distance as measured along route, as if traveling on earth surface
     */
    public static double distanceMeters(LatLng p1, LatLng p2) {
        double ca = centralAngle(p1, p2);
        // The angle is multiplied by a radius in metres, so it is taken in radians. Example: 0.001
        // rad is about 6371 m.
        return ca * EARTH_RADIUS_METERS;
    }
}
