package com.dorvenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Used to determine if the user is in a vehicle, and if so start the SubwayService
 */
public class ActivityRecognitionService extends IntentService {

    /**
     * Sets the worker thread name
     */
    public ActivityRecognitionService() {
        super("ActivityRecognitionSer");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // It gets the result data to determine the activity
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            for (DetectedActivity activity : result.getProbableActivities()) {

                // If the user is in a vehicle with high confidence, then it
                // starts the SubwayService
                if (activity.getType() == DetectedActivity.IN_VEHICLE &&
                        activity.getConfidence() > 75) {
                    // Only IN_VEHICLE with confidence above 75 on the 0 to 100 scale starts
                    // SubwayService. Other activities are ignored.
                    Intent subwayService = new Intent(getBaseContext(), SubwayService.class);
                    startService(subwayService);
                    // Stop is requested once a vehicle is detected, but the remaining activities
                    // in the list are still checked.
                    stopSelf();
                }
            }

        } catch (Exception e) {
            // Any failure, including one from extracting the result, is only logged. Nothing is
            // started.
            Log.e("ActivityRecognitionSer", e.getMessage());
        }
    }
}
