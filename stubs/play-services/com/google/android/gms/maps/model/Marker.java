// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.maps.model;

/**
 * A marker added to the map; showInfoWindow marks its title and snippet as shown, setSnippet
 * changes the snippet.
 */
public final class Marker {
    public final MarkerOptions options;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setSnippet(String snippet) {
        options.snippet(snippet);
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
