/*
 * Plain JUnit checks, without the Robolectric runner, of the geometry behind trips: great-circle
 * distance, distance from a point to a segment, polyline simplification with and without
 * elevation, the encoded polyline string, and the duration and date formats. path builds a LatLng
 * list from alternating latitude and longitude values.
 */
package com.dorvenor.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvenor.alarm.TimeFormat;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules under trips: distances, route simplification and encoding, time formats. */
public class GeometryTest {

    /**
     * An odd number of values would read past the end and throw ArrayIndexOutOfBoundsException.
     */
    private static List<LatLng> path(double... latLngs) {
        List<LatLng> path = new ArrayList<>();
        for (int i = 0; i < latLngs.length; i += 2) {
            path.add(new LatLng(latLngs[i], latLngs[i + 1]));
        }
        return path;
    }

    @Test
    public void distancesFollowTheEarthsSurface() {
        // One degree of longitude along the equator; 111195.08 m fits a sphere with a radius of
        // about 6371 km.
        assertEquals(111195.08, GeoDistance.distanceMeters(new LatLng(0, 0), new LatLng(0, 1)), 0.01);
    }

    @Test
    public void perpendicularDistanceUsesTheNearestPointOfTheSegment() {
        LatLng start = new LatLng(0, 0), end = new LatLng(0, 0.02);
        // 0.001 degree of latitude is about 111.2 m. The point sits above the middle, before the
        // start, past the end, and beside a zero-length segment; each time the distance is to the
        // segment's nearest point. At latitude 60, 0.01 degree of longitude is about 556 m, half
        // of 1112.
        assertEquals(111.2, PolylineUtils.perpendicularDistance(new LatLng(0.001, 0.01), start, end), 0.1);
        assertEquals(111.2, PolylineUtils.perpendicularDistance(new LatLng(0, -0.001), start, end), 0.1);
        assertEquals(111.2, PolylineUtils.perpendicularDistance(new LatLng(0, 0.021), start, end), 0.1);
        assertEquals(111.2, PolylineUtils.perpendicularDistance(new LatLng(0.001, 0), start, start), 0.1);
        // At latitude 60 a degree of longitude is half as long as at the equator.
        assertEquals(556.0, PolylineUtils.perpendicularDistance(new LatLng(60.01, 0.01), new LatLng(60, 0), new LatLng(60.02, 0)), 1);
    }

    @Test
    public void simplifyKeepsTheEndsAndThePointsOffTheLine() {
        // With a 20 m tolerance the middle points lie on the line and are dropped; in the next
        // case the middle point is about 111 m off the line and is kept.
        assertEquals(path(0, 0, 0, 0.003), PolylineUtils.simplify(path(0, 0, 0, 0.001, 0, 0.002, 0, 0.003), 20));
        assertEquals(path(0, 0, 0.001, 0.001, 0, 0.002),
                PolylineUtils.simplify(path(0, 0, 0.001, 0.001, 0, 0.002), 20));
        // A closed path keeps its closing point.
        List<LatLng> closed = path(0, 0, 0.001, 0.001, 0, 0.002, 0, 0);
        assertEquals(path(0, 0, 0.001, 0.001, 0, 0.002, 0, 0), PolylineUtils.simplify(closed, 20));
    }

    @Test(expected = IllegalArgumentException.class)
    public void simplifyRefusesAToleranceOfZero() {
        PolylineUtils.simplify(path(0, 0, 1, 1), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void simplifyRefusesAnEmptyPath() {
        PolylineUtils.simplifyWithElevation(new ArrayList<ElevatedPoint>(), 20, 1);
    }

    @Test
    public void simplifyWithElevationKeepsPointsOffTheLineWithTheirElevation() {
        List<ElevatedPoint> straight = new ArrayList<>(Arrays.asList(new ElevatedPoint(0, 0, 1),
                new ElevatedPoint(0, 0.001, 2), new ElevatedPoint(0, 0.002, 3)));
        // Elevations 1, 2 and 3 differ by less than 100, so the straight middle point is dropped.
        assertEquals(2, PolylineUtils.simplifyWithElevation(straight, 20, 100).size());
        List<ElevatedPoint> route = new ArrayList<>(Arrays.asList(new ElevatedPoint(0, 0, 1),
                new ElevatedPoint(0.001, 0.001, 5), new ElevatedPoint(0, 0.002, 3)));
        List<ElevatedPoint> simple = PolylineUtils.simplifyWithElevation(route, 20, 100);
        assertEquals(3, simple.size());
        // The kept point keeps its own elevation, 5.
        assertEquals(5, simple.get(1).getElevation(), 0);
        // On a straight road every change of speed keeps the point where it starts.
        List<ElevatedPoint> speeds = new ArrayList<>(Arrays.asList(new ElevatedPoint(0, 0, 10),
                new ElevatedPoint(0, 0.001, 20), new ElevatedPoint(0, 0.002, 10), new ElevatedPoint(0, 0.003, 10)));
        // The elevation field carries speed here: 10, 20 and 10 each differ from the point before
        // by more than 2.7778, so all four points stay.
        assertEquals(4, PolylineUtils.simplifyWithElevation(speeds, 20, 2.7778f).size());
        assertFalse(PolylineUtils.isClosed(route));
        // Closed means the first and last points share latitude and longitude; elevations 0 and 9
        // still count as closed.
        assertTrue(PolylineUtils.isClosed(Arrays.asList(new ElevatedPoint(1, 2, 0), new ElevatedPoint(1, 2, 9))));
    }

    @Test
    public void encodeWritesTheEncodedPolylineFormat() {
        // Each coordinate is written as its difference from the previous point, so only the first
        // one is absolute.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", PolylineUtils.encode(path(38.5, -120.2, 40.7, -120.95, 43.252, -126.453)));
        assertEquals("", PolylineUtils.encode(new ArrayList<LatLng>()));
    }

    @Test
    public void durationsAndDatesAreFormatted() {
        // 90061 s is one day, one hour, one minute and one second; the day is not shown, so 25
        // hours display as 01.
        assertEquals("01:01:01", TimeFormat.formatDuration(90061));
        // The deprecated Date constructor counts years from 1900 and months from zero.
        assertEquals("2026/12/15 18:05", TimeFormat.formatDate(new Date(126, 11, 15, 18, 5)));
    }
}
