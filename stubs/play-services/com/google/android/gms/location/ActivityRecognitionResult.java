// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The activities detected at one time, carried in the intent sent to the registered PendingIntent. */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    /** Null when the intent carries no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        // The result travels as a Serializable extra here, whereas the real class is Parcelable.
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
