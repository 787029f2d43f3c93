package com.dorvenor.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Automatic sensor.
 */
public class AutomaticOnService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    private final String tag = "AutomaticOnService";

    // Client used to access the activity recognition API.
    private GoogleApiClient apiClient;

    // used as part of the signal to enable or disable subway rides detection.
    private boolean automaticOn;

    @Override
    public void onCreate() {
        super.onCreate();
        // This service is its own connection callback, failure listener and result callback.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(com.google.android.gms.location.ActivityRecognition.API)
                .build();
    }

    /**
     * A null intent (a restart under START_STICKY) or a missing extra counts as enabled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // It gets the preference to either enable or disable auto turn on of the app
        automaticOn = intent == null || intent.getBooleanExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", true);

        // If disconnected, this connects and onConnected applies the preference. If connected, it
        // applies now. While connecting it does nothing, and onConnected later reads the latest
        // automaticOn.
        if (!apiClient.isConnecting() && !apiClient.isConnected()) {
            apiClient.connect();
        } else if (apiClient.isConnected()){
            updateActivityUpdates();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Updates activity detection according to user preference
     */
    private void updateActivityUpdates() {
        if (automaticOn) {
            requestActivityUpdates();
        } else {
            removeActivityUpdates();
        }
    }

    /**
     * Registers for activity recognition updates using {@link com.google.android.gms.location.ActivityRecognition
     * } which returns the activity that was detected. The activity is received by
     * ActivityRecognitionService where an appropriate action is taken.
     */
    public void requestActivityUpdates() {
        Log.i(tag, "Requesting activity updates");

        // It requests the activity updates using a PendingIntent that starts the
        // ActivityRecognitionService.
        int detection_interval_millis = 5000;
        // Detection interval of 5000 ms. Results are delivered to ActivityRecognitionService
        // through the PendingIntent.
        PendingResult<Status> result = com.google.android.gms.location.ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient,
        // It sets the time interval for activity detection.
        detection_interval_millis, getActivityPendingIntent());

        result.setResultCallback(this);

    }

    /**
     * Removes activity recognition updates using {@link com.google.android.gms.location
     * .ActivityRecognition}. This also subscribes to the callback when updates are removed.
     */
    public void removeActivityUpdates() {
        Log.i(tag, "Removing activity updates.");
        // Removal matches the registration only because getActivityPendingIntent builds the same
        // intent with the same request code.
        PendingResult<Status> result = com.google.android.gms.location.ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                apiClient, getActivityPendingIntent());
        result.setResultCallback(this);

    }

    /**
     * It creates the PendingIntent that starts the ActivityRecognitionService.
     */
    public PendingIntent getActivityPendingIntent() {
        Intent intent = new Intent(getBaseContext(), ActivityRecognitionService.class);
        // Request code 0 and the same target intent give an equal PendingIntent on every call,
        // which requesting and removing both rely on.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects immediately. onConnected then reapplies the preference.
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(tag, "Connected to GoogleApiClient");
        updateActivityUpdates();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Log.i(tag, "Connection failed. Error code: " + connectionResult.getErrorCode());
        // Gives up instead of retrying at once; the next start of the service connects again.
        stopSelf();
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.i(tag, "Success.");
            // One successful request or removal ends the service, and onDestroy then disconnects
            // the client.
            stopSelf();
        } else {
            Log.e(tag, "Error adding or removing activity detection: " + status.getStatusMessage());
            // Retries with the current preference. Repeated failures keep retrying.
            updateActivityUpdates();

        }
    }
}
