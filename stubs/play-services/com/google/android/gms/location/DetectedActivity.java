// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.location;

import java.io.Serializable;

/** One activity the user may be doing, with a confidence from 0 to 100. */
public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
