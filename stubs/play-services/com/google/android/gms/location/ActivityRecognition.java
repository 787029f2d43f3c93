// Stand-in for Google Play services (client library): the members this app calls, with their real
// names. Without the Play services app on a device the real library does nothing.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Activity recognition. The device's classifier is not rebuilt: the API keeps the PendingIntent it
 * is given (the host sends an ActivityRecognitionResult to it) and answers success.
 */
public final class ActivityRecognition {
    public static final Api API = new Api();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }

    public static final class ActivityRecognitionApi {
        private PendingIntent registered;

        private ActivityRecognitionApi() {
        }

        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                            PendingIntent callbackIntent) {
            // The client and the interval are ignored here, so no detection runs until the host
            // sends a result; Play services itself detects activity at about that interval.
            registered = callbackIntent;
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (callbackIntent.equals(registered)) {
                registered = null;
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        /**
         * The host's hook for delivering results (not a Play services call): the PendingIntent that
         * detected activities are sent to, or null when none is registered.
         */
        public PendingIntent getRegisteredIntent() {
            return registered;
        }
    }
}
