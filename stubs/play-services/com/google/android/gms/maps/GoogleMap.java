// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. No map is drawn here (a renderer is not rebuilt): it keeps what it was given, the
 * camera, the markers and the polylines, where a test can read them.
 */
public final class GoogleMap {
    public CameraUpdate camera;
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker(options);
    }

    /**
     * Returns nothing here, where the real map returns the added Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }
}
