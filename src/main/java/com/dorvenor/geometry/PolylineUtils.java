package com.dorvenor.geometry;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Ramer–Douglas–Peucker simplification of lat/lng paths, plus encoding into the encoded polyline
 * text format. The simplify methods change the caller's list while they run when the path is
 * closed, so that list must be mutable.
 */
public class PolylineUtils {

    /**
     * Returns the distance in metres from pt to the segment from lineStart to lineEnd. The nearest
     * point is picked by treating lat/lng as plane coordinates.
     */
    public static double perpendicularDistance(LatLng pt, LatLng lineStart, LatLng lineEnd) {
        // Project pt onto the segment from lineStart to lineEnd.
        double r;

        //If the start and end point are the same
        if (lineStart.equals(lineEnd)) {
            // This check must come before r: equal endpoints would make r's denominator zero.
            return GeoDistance.distanceMeters(lineEnd, pt);
        }

        double Ay = Math.toRadians(pt.latitude);
        double Ax = Math.toRadians(pt.longitude);
        double By = Math.toRadians(lineStart.latitude);
        double Bx = Math.toRadians(lineStart.longitude);
        double Cy = Math.toRadians(lineEnd.latitude);
        double Cx = Math.toRadians(lineEnd.longitude);

        // r is the fraction along the segment where pt projects. Example: pt lng 1, start lng 0,
        // end lng 2, all at lat 0, gives r = (1*2)/(2*2) = 0.5.
        r = ((Ax - Bx) * (Cx - Bx) + (Ay - By) * (Cy - By)) /
                ((Cx - Bx) * (Cx - Bx) + (Cy - By) * (Cy - By));


        // r <= 0 means pt lies before lineStart, and r >= 1 means it lies past lineEnd, so the
        // nearest endpoint is used.
        if (r <= 0) {
            return GeoDistance.distanceMeters(pt, lineStart);
        }
        if (r >= 1) {
            return GeoDistance.distanceMeters(pt, lineEnd);
        }
        else {
            // Both LatLngs built below add an offset to lineStart, so the distance is measured at
            // the segment's latitude: pt's offset and its projection's offset.
            Ay = pt.latitude - lineStart.latitude; //lat diff
            Ax = pt.longitude - lineStart.longitude; //long diff
            Cy = r * (lineEnd.latitude - lineStart.latitude); //lat diff
            Cx = r * (lineEnd.longitude - lineStart.longitude); //long diff
            return GeoDistance.distanceMeters(new LatLng(lineStart.latitude + Ay, lineStart.longitude + Ax),
                    new LatLng(lineStart.latitude + Cy, lineStart.longitude + Cx));
        }

    }


    /**
     * path must be non-empty and tolerance (metres) above zero. The first and last points are
     * always kept. Returns a new list in the original order.
     */
    public static List<LatLng> simplify(List<LatLng> path, double tolerance) {

        int pts = path.size();

        if (pts < 1) {
            throw new IllegalArgumentException("Polyline must have at least 1 point");
        }

        if (tolerance <= 0.0) {
            throw new IllegalArgumentException("Tolerance must be greater than zero");
        }

        int first = 0;
        int last = pts - 1;
        int index = 0;

        boolean closedPolyLine = false;
        LatLng closedPoint = null;
        // pts was read before this swap, and the swap keeps the size, so first, last and mask stay
        // aligned with the list.
        if (path.get(first).equals(path.get(last))) {
            closedPoint = path.get(last);
            path.remove(last);
            // Nudge the closing point so the first and last points differ
            path.add(new LatLng(closedPoint.latitude + 1e-11, closedPoint.longitude + 1e-11));
            closedPolyLine = true;
        }

        // An explicit stack of [start, end] spans replaces recursion, so long paths don't deepen
        // the call stack.
        Stack<int[]> stack = new Stack<int[]>();
        // A nonzero entry means the point is kept. Endpoints get 1.0, and split points get their
        // dMax.
        double[] mask = new double[pts];
        mask[first] = 1.0d;
        mask[last] = 1.0d;

        // Can't simplify polyline with 2 points or less
        if (pts > 2) {

            stack.push(new int[]{first, last});

            while (stack.size() > 0) {
                int[] indices = stack.pop();

                // find point furthest from line segment
                double dMax = 0.0;
                for (int i = indices[0] + 1; i < indices[1]; i++) {
                    double d = perpendicularDistance(path.get(i), path.get(indices[0]), path.get(indices[1]));

                    if (d > dMax) {
                        index = i;
                        dMax = d;
                    }
                }

                // If max distance is greater than epsilon, recursively simplify
                if (dMax > tolerance) {
                    // dMax > tolerance > 0 here, so this entry is nonzero and the point survives
                    // the final filter.
                    mask[index] = dMax;
                    stack.push(new int[]{indices[0], index});
                    stack.push(new int[]{index, indices[1]});
                }
            }
        }

        // The original closing point is put back, so the output ends exactly on its start point.
        if (closedPolyLine) {
            path.remove(path.size() - 1);
            path.add(closedPoint);
        }

        ArrayList<LatLng> newPath = new ArrayList<LatLng>();
        index = 0;
        for (LatLng coords : path) {
            if (mask[index] != 0.0d) {
                newPath.add(coords);
            }
            index++;
        }
        return newPath;
    }

    /**
     * Same walk as simplify, but a span is also split when dElavationMax exceeds elevationDiff.
     */
    public static List<ElevatedPoint> simplifyWithElevation(List<ElevatedPoint> path, double tolerance, float elevationDiff) {

        int pts = path.size();

        if (pts < 1) {
            throw new IllegalArgumentException("Polyline must have at least 1 point");
        }

        if (tolerance <= 0.0) {
            throw new IllegalArgumentException("Tolerance must be greater than zero");
        }

        int first = 0;
        int last = pts - 1;
        int index = 0;
        int elevationIndex = 0;

        boolean closedPolyLine = false;
        ElevatedPoint closedPoint = null;
        if (isClosed(path)) {
            closedPoint = path.get(path.size() - 1);
            path.remove(path.size() - 1);
            // Nudge the closing point so the first and last points differ
            path.add(new ElevatedPoint(closedPoint.getLocation().latitude + 1e-11,
                    closedPoint.getLocation().longitude + 1e-11,
                    closedPoint.getElevation()));
            closedPolyLine = true;
        }

        Stack<int[]> stack = new Stack<int[]>();
        double[] mask = new double[pts];
        mask[first] = 1.0d;
        mask[last] = 1.0d;

        // Can't simplify polyline with 2 points or less
        if (pts > 2) {

            stack.push(new int[]{first, last});

            while (stack.size() > 0) {
                int[] indices = stack.pop();

                // find point furthest from line segment
                double dMax = 0.0;
                float dElavationMax = 0.0f;
                for (int i = indices[0] + 1; i < indices[1]; i++) {
                    double d = perpendicularDistance(path.get(i).getLocation(),
                            path.get(indices[0]).getLocation(),
                            path.get(indices[1]).getLocation());
                    // This difference is taken between the point and the span's start.
                    float dElevation = Math.abs(path.get(indices[0]).getElevation() - path.get(i).getElevation());

                    if (d > dMax) {
                        index = i;
                        dMax = d;
                    }
                    if (dElevation > dElavationMax) {
                        elevationIndex = i;
                        dElavationMax = dElevation;
                    }
                }

                // If max distance is greater than epsilon, recursively simplify; a span split for
                // its elevation alone is split at the point that differs most.
                if (dMax > tolerance || dElavationMax > elevationDiff) {
                    if (dMax <= tolerance) {
                        index = elevationIndex;
                    }
                    mask[index] = 1.0d;
                    stack.push(new int[]{indices[0], index});
                    stack.push(new int[]{index, indices[1]});
                }
            }
        }

        if (closedPolyLine) {
            path.remove(path.size() - 1);
            path.add(closedPoint);
        }

        ArrayList<ElevatedPoint> newPath = new ArrayList<ElevatedPoint>();
        index = 0;
        for (ElevatedPoint coords : path) {
            if (mask[index] != 0.0d) {
                newPath.add(coords);
            }
            index++;
        }
        return newPath;
    }


    /**
     * Compares locations only; elevation is ignored. path must be non-empty, or get(0) throws.
     */
    public static boolean isClosed(List<ElevatedPoint> path) {
        return path.get(0).getLocation().equals(path.get(path.size() - 1).getLocation());
    }


    /**
     * Encode the given list of locations
     * This method encodes all the latitude and longitude into an encoded string.
     */
    public static String encode(List<LatLng> locations) {
        // Example: a first point at lat 0.00001, lng -0.00001 scales to deltas 1 and -1, giving
        // "A@".
        StringBuffer encodedPoints = new StringBuffer();
        long prev_lat = 0, prev_lng = 0;

        for (LatLng curLatLng : locations) {
            // Scaling by 1e5 keeps five decimal places, about 1.1 m of latitude. Example:
            // 12.345678 becomes 1234568.
            long lat = Math.round(curLatLng.latitude * 100000);
            long lng = Math.round(curLatLng.longitude * 100000);

            // Deltas are taken from the previous point. The first point's delta is from 0,0, so it
            // is absolute.
            long d_lat = lat - prev_lat;
            long d_lng = lng - prev_lng;

            appendEncodedValue(d_lat, encodedPoints);
            appendEncodedValue(d_lng, encodedPoints);

            prev_lng = lng;
            prev_lat = lat;
        }
        return encodedPoints.toString();
    }

    /**
     * Encode a value and append it to the given string buffer
     * This method encode a long value into string buffer
     */
    private static void appendEncodedValue(long value, StringBuffer output) {

        // Left-shift the value by one and invert it, if it is negative.
        value = value < 0 ? ~(value << 1) : value << 1;

        // Break it up into 5-bit chunks and append them to the output, starting with the least significant.
        while (value >= 0x20) {
            output.append(Character.toChars((int) ((0x20l | (value & 0x1f)) + 63)));
            value >>= 5;
        }

        // The last chunk has no 0x20 continuation bit, which marks the value's end.
        output.append(Character.toChars((int) (value + 63)));
    }
}
